/*
 * Plays through the pause menu within one game. Resume, help and options each come back to state
 * 30, restart puts the player back at its starting x, and quit reaches the main menu. It then
 * unlocks two stages and starts a Stage 2 level from stage select. There it checks that help,
 * whose page has no text, still returns to the pause menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: the pause menu in play: resume, help (also where it has no text), options, restart, quit. */
public class PauseTest {
    @Test
    public void pauseMenuItemsWork() throws Exception {
        Phone.newGame();
        Phone.pause();
        Phone.choose(0x1CC);                                   // Resume
        assertTrue(Phone.waitState(101, 3000));
        Phone.pause();
        Phone.choose(0x1D8);                                   // Help
        assertTrue(Phone.waitState(25, 3000));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitState(30, 3000));
        Phone.choose(0x1DE);                                   // Options
        assertTrue(Phone.waitState(23, 3000));
        assertEquals("no reset item in play", 0, Phone.menuMask() & 4);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitState(30, 3000));
        // Moving the player to x 100 makes the restart visible, because the restarted level puts
        // it back at x 40.
        Phone.actor(1)[11] = 100;
        Phone.choose(0x1C6);                                   // Restart
        Phone.choose(0x1E7);
        assertTrue(Phone.waitState(101, 10000));
        assertEquals("the level starts again", 40, Phone.actor(1)[11]);
        Phone.pause();
        Phone.choose(0x1C0);                                   // Quit
        Phone.choose(0x1E7);
        assertTrue(Phone.waitState(18, 3000));

        int[] unlocked = (int[]) Phone.get("stageProgress");
        unlocked[0] = 1;                                       // stages 1 and 2 unlocked
        unlocked[1] = 1;
        StageBonusTest.reenterMainMenu();
        Phone.choose(0x14D);                                   // Stage select
        assertTrue(Phone.waitState(27, 3000));
        Phone.press(Phone.RIGHT);
        // Waits until the engine's selectedStage reads 1 after the RIGHT press.
        assertTrue(Phone.waitFor(() -> Phone.getInt("selectedStage") == 1, 3000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(101, 10000));
        assertEquals("a Stage 2 level", 1, Phone.getInt("levelStage"));
        Phone.pause();
        Phone.choose(0x1D8);                                   // Help: its page has no text
        assertTrue(Phone.waitState(25, 3000));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue("Back returns to the pause menu", Phone.waitState(30, 3000));
        Phone.choose(0x1CC);                                   // Resume
        assertTrue(Phone.waitState(101, 3000));
    }
}
