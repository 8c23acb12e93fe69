import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: cheats (Glu-Cheats-Enable): '#' toggles god mode; the pause menu skips the level. */
public class CheatsTest {
    @Test
    public void godModeAndSkipLevel() throws Exception {
        Phone.newGame("Glu-Cheats-Enable: true");
        Phone.press(Phone.POUND);
        assertEquals(true, Phone.get("godMode"));
        assertTrue(Phone.waitFor(() -> ((short[]) Phone.get("globals"))[10] == 2, 1000));
        Phone.pause();
        Phone.choose(0x157);                                   // Skip level
        assertTrue(Phone.waitFor(() -> Phone.getInt("frameIndex") == 1 && Phone.state() == 101, 10000));
    }
}
