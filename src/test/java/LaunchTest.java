import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs: launch through logo, sound prompt and splash to the main menu; exit with its confirmation. */
public class LaunchTest {
    @Test
    public void launchesToMainMenuThenExits() throws Exception {
        Phone.toMainMenu();
        assertEquals(false, Phone.get("soundEnabled"));
        Phone.choose(0x1E6);                       // Exit
        assertTrue("state " + Phone.state(), Phone.waitState(31, 2000));     // "Quit?" confirmation
        Phone.choose(0x1E7);                       // Yes
        assertTrue("state " + Phone.state(), Phone.waitState(40, 2000));
        assertTrue("the loop ends", Phone.waitFor(() -> Phone.get("gameThread") == null, 2000));
        assertNull("no URL is opened", Phone.get("exitUrl"));
    }
}
