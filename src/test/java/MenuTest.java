/*
 * Checks the main menu's screens within one emulator launch: options saved to store 0, resetting
 * saved progress, help text wrapping and the about text. @BeforeClass reaches the main menu once.
 * @After brings every test back to state 18, so each test starts from the main menu whatever
 * screen it left open.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs of the main menu's screens: options (saved), reset progress, help, about. */
public class MenuTest {
    @BeforeClass
    public static void launch() throws Exception {
        Phone.toMainMenu();
    }

    @After
    public void backToMainMenu() {
        // The press sits inside the condition, so waitFor retries the right soft key on every poll
        // until state 18 returns or 5 s pass.
        assertTrue("back at the main menu, state " + Phone.state(),
                Phone.waitFor(() -> { if (Phone.state() != 18) Phone.press(Phone.SOFT_RIGHT); return Phone.state() == 18; }, 5000));
    }

    @Test
    public void optionsToggleSoundAndVibrationAndSaveThem() throws Exception {
        Phone.choose(0x1DE);                       // Options
        assertTrue(Phone.waitState(23, 2000));
        Phone.choose(0x1D7);                       // Vibration: on, which keeps sound off
        assertEquals(true, Phone.get("vibrationEnabled"));
        assertEquals(false, Phone.get("soundEnabled"));
        Phone.choose(0x1C3);                       // Sound: on, which turns vibration off
        assertEquals(true, Phone.get("soundEnabled"));
        assertEquals(false, Phone.get("vibrationEnabled"));
        Phone.choose(0x1D7);
        Phone.press(Phone.SOFT_RIGHT);             // leaving the options saves record store 0
        assertTrue(Phone.waitState(18, 2000));
        // The record's first field is read as a boolean and must be true, since vibration was the
        // last option turned on.
        byte[] saved = (byte[]) Phone.call("readRecord", 0, 1);
        assertTrue("vibration saved", new DataInputStream(new ByteArrayInputStream(saved)).readBoolean());
    }

    @Test
    public void resetProgressClearsTheSavedStory() throws Exception {
        // Sets a non-zero saved level and first stage progress, then writes them, so the reset has
        // something to clear both in memory and in store 1.
        Phone.set("savedLevel", 3);
        ((int[]) Phone.get("stageProgress"))[0] = 2;
        Phone.call("writeSaveData");
        Phone.choose(0x1DE);
        assertTrue(Phone.waitState(23, 2000));
        Phone.choose(0x1F0);                       // Reset progress
        assertTrue(Phone.waitState(31, 2000));
        Phone.choose(0x1E7);                       // Yes
        assertTrue(Phone.waitState(23, 2000));
        assertEquals(0, Phone.getInt("savedLevel"));
        assertArrayEquals(new int[16], (int[]) Phone.get("stageProgress"));
        // After the reset, store 1's record must begin with two ints that are both 0.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream((byte[]) Phone.call("readRecord", 1, 1)));
        assertEquals(0, saved.readInt());
        assertEquals(0, saved.readInt());
    }

    @Test
    public void helpShowsItsText() throws Exception {
        Phone.choose(0x1D8);                       // Help
        assertTrue(Phone.waitState(25, 2000));
        assertTrue(((Object[]) Phone.get("dialogItems"))[0].toString().contains("right softkey"));
        // each wrapped line records its own width (which aligned lines and the box's width use)
        char[][] lines = (char[][]) Phone.get("textLines");
        // lines[0] holds the characters, lines[1] each line's start, lines[2] its length and
        // lines[3] its recorded width. More than two entries means the help text wrapped.
        assertTrue("wrapped", lines[1].length > 2);
        for (int i = 0; i < lines[1].length; i++) {
            String line = new String(lines[0], lines[1][i], lines[2][i]);
            assertEquals(line, width(line), lines[3][i]);
        }
    }

    static int width(String text) throws Exception {
        // getStringWidth is looked up on the font object's own class and called by reflection.
        Object font = Phone.get("font");
        return (Integer) font.getClass().getMethod("getStringWidth", String.class).invoke(font, text);
    }

    @Test
    public void aboutShowsTheVersion() {
        Phone.choose(0x1BD);                       // About
        assertTrue(Phone.waitState(26, 2000));
        assertTrue(((Object[]) Phone.get("dialogItems"))[0].toString().contains("1.0.0"));
    }
}
