import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs: stage select replays an unlocked stage level; the bonus list plays an unlocked bonus entry. */
public class StageBonusTest {
    static void reenterMainMenu() {
        Phone.choose(0x1D8);                                   // Help, then back: the menu is built anew
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitState(18, 3000));
    }

    @Test
    public void stageSelectAndBonusListStartTheirLevels() throws Exception {
        Phone.toMainMenu();
        int[] unlocked = (int[]) Phone.get("stageProgress");
        unlocked[0] = 1;                                       // stage 1 and bonus 1 unlocked, as a won story would
        unlocked[7] = 1;
        reenterMainMenu();
        Phone.choose(0x14D);                                   // Stage select
        assertTrue(Phone.waitState(27, 3000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(101, 10000));
        assertEquals("the stage-1 level", 1, Phone.getInt("levelIndex"));
        assertTrue(Phone.walkRightFrom(585, () -> Phone.state() == 41, 10000));
        Phone.press(Phone.FIRE);
        assertTrue("back at stage select", Phone.waitState(27, 5000));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitState(18, 3000));

        Phone.choose(0x14C);                                   // Bonus
        assertTrue(Phone.waitState(43, 3000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(101, 10000));
        assertEquals("the first bonus entry", 0, Phone.getInt("levelIndex"));
        assertTrue("a won bonus level returns to the list",
                Phone.walkRightFrom(585, () -> Phone.state() == 43, 10000));
    }
}
