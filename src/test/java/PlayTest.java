import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: play a level. Keys move the player, a wall stops it, gravity lands it. */
public class PlayTest {
    static final int PLAYER = 1, FLOOR = 312, STEP_LEFT = 240;

    static short x() {
        return Phone.actor(PLAYER)[11];
    }

    @Test
    public void playerWalksIsStoppedByAWallAndLands() throws Exception {
        Phone.newGame();
        assertTrue("falls onto the floor", Phone.waitFor(() -> Phone.actor(PLAYER)[12] == FLOOR, 3000));
        int start = x();
        Phone.press(Phone.RIGHT);
        int walked = x();
        assertTrue("walks right", walked > start);
        Phone.sleep(300);
        assertEquals("stops when the key is let go", walked, x());
        Phone.hold(Phone.RIGHT, 4000);
        assertTrue("stopped by the step at " + x(), x() < STEP_LEFT && x() > STEP_LEFT - 20);
        Phone.press(Phone.UP);                                    // jump
        assertTrue("jumps", Phone.actor(PLAYER)[12] < FLOOR);
        assertTrue("lands again", Phone.waitFor(() -> Phone.actor(PLAYER)[12] == FLOOR, 3000));
    }
}
