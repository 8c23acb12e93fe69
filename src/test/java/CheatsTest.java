import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: cheats (Glu-Cheats-Enable): '#' toggles god mode, which spares the player; the pause menu skips the level. */
public class CheatsTest {
    @Test
    public void godModeAndSkipLevel() throws Exception {
        Phone.newGame("Glu-Cheats-Enable: true");
        Phone.press(Phone.POUND);
        assertEquals(true, Phone.get("godMode"));
        assertTrue(Phone.waitFor(() -> ((short[]) Phone.get("globals"))[10] == 2, 1000));
        assertTrue("walks through the red block", Phone.walkRightFrom(370, () -> Phone.state() != 101 || Phone.actor(1)[11] > 430, 10000));
        assertEquals("the level keeps running", 101, Phone.state());
        Phone.pause();
        Phone.choose(0x157);                                   // Skip level
        assertTrue(Phone.waitFor(() -> Phone.getInt("levelIndex") == 1 && Phone.state() == 101, 10000));
        Phone.press(Phone.POUND);                              // god mode off again
        assertEquals(false, Phone.get("godMode"));
        assertTrue("the red block ends the level", Phone.walkRightFrom(370, () -> Phone.state() == 41, 10000));
    }
}
