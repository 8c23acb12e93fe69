import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs: losing a level offers a retry; the last level ends the game. */
public class EndingTest {
    @Test
    public void losingOffersRetryAndTheLastLevelFinishesTheGame() throws Exception {
        Phone.newGame();
        assertTrue("the red block ends the level", Phone.walkRightFrom(370, () -> Phone.state() == 41, 10000));
        Phone.press(Phone.FIRE);                               // retry
        assertTrue(Phone.waitState(101, 10000));
        assertEquals(0, Phone.getInt("levelIndex"));

        Phone.set("savedLevel", 15);                            // the saved story stands at the last entry
        Phone.pause();
        Phone.choose(0x1C0);                                   // Quit
        Phone.choose(0x1E7);
        assertTrue(Phone.waitState(18, 3000));
        Phone.choose(0x14A);                                   // Continue
        assertTrue(Phone.waitState(101, 10000));
        assertTrue("the flag of the last level ends the game", Phone.walkRightFrom(585, () -> Phone.state() == 41, 10000));
        assertEquals(1, ((int[]) Phone.get("stageProgress"))[15]);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(18, 5000));
    }
}
