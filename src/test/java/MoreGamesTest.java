import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: "More games" opens the upsell link and closes the game. */
public class MoreGamesTest {
    @Test
    public void moreGamesOpensTheLink() throws Exception {
        Phone.toMainMenu("Glu-Upsell-Enabled: true", "Glu-Upsell-URL: http://localhost/more");
        Phone.choose(0x1BE);                                   // More games
        assertTrue(Phone.waitFor(() -> Phone.get("gameThread") == null, 5000));
        assertEquals(40, Phone.state());
        assertEquals("http://localhost/more", Phone.get("exitUrl"));
    }
}
