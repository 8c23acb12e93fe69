/*
 * Starts with Glu-Locale set to multi and picks the second row of the language menu (state 4). It
 * then checks that archive index 1 is in use and that a text slot is filled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: with Glu-Locale=multi the player picks the language first, and its strings are used. */
public class LanguageTest {
    @Test
    public void secondLanguageIsChosen() throws Exception {
        Phone.startWith("Glu-Locale: multi");
        assertTrue("language menu, state " + Phone.state(), Phone.waitState(4, 10000));
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertTrue(Phone.waitState(31, 10000));
        assertEquals(1, Phone.getInt("archiveIndex"));
        // Only the low 15 bits of the entry are compared.
        assertEquals(18, ((int[]) Phone.get("languageArchives"))[1] & 0x7fff);
        assertTrue("prompt text from the second archive", ((String[]) Phone.get("textSlots"))[0] != null);
    }
}
