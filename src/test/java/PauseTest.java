import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: the pause menu in play: resume, help, options, restart, quit. */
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
        Phone.actor(1)[11] = 100;
        Phone.choose(0x1C6);                                   // Restart
        Phone.choose(0x1E7);
        assertTrue(Phone.waitState(101, 10000));
        assertEquals("the level starts again", 40, Phone.actor(1)[11]);
        Phone.pause();
        Phone.choose(0x1C0);                                   // Quit
        Phone.choose(0x1E7);
        assertTrue(Phone.waitState(18, 3000));
    }
}
