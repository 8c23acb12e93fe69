/**
 * Table of music resource ids, indexed by the game's chosen music slot.
 */
public interface Constants {
    int[] musicIds = {184549634, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
}
