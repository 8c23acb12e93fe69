/*
 * Runs the demo flow with a play limit of 1 added to the JAD. The demo item leads through state 32
 * to play. Quitting play leads to state 34, and choosing the demo item again from the main menu
 * then leads to state 35.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: demo limits. A demo with one play allows that play, then reports the plays used up. */
public class DemoTest {
    @Test
    public void onePlayThenExpired() throws Exception {
        Phone.toMainMenu("Glu-Demo-Enabled: true", "Glu-Demo-URL: http://localhost/buy", "Glu-Demo-Play-Limit: 1");
        Phone.choose(0x16C);                                   // demo "Play"
        assertTrue("demo info, state " + Phone.state(), Phone.waitState(32, 3000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(101, 10000));
        // By the time play starts, the first byte of store 2's record is already 0.
        assertEquals("no plays left", 0, ((byte[]) Phone.call("readRecord", 2, 1))[0]);
        Phone.pause();
        Phone.choose(0x1C0);                                   // Quit
        Phone.choose(0x1E7);
        assertTrue("demo upsell, state " + Phone.state(), Phone.waitState(34, 3000));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitState(18, 3000));
        Phone.choose(0x16C);
        assertTrue("plays used up, state " + Phone.state(), Phone.waitState(35, 3000));
    }
}
