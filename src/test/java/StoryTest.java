import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs: a new game starts the story; winning a level goes on to the next and saves it; Continue resumes there. */
public class StoryTest {
    @Test
    public void newGameWinsOnAndContinueResumes() throws Exception {
        Phone.newGame();
        assertEquals(0, Phone.getInt("levelIndex"));
        assertTrue("reaching the flag starts entry 1",
                Phone.walkRightFrom(585, () -> Phone.getInt("levelIndex") == 1 && Phone.state() == 101, 10000));
        assertEquals("saved", 1, Phone.getInt("savedLevel"));
        Phone.pause();
        Phone.choose(0x1C0);                                   // Quit
        assertTrue(Phone.waitState(31, 2000));
        Phone.choose(0x1E7);                                   // Yes
        assertTrue(Phone.waitState(18, 3000));
        Phone.choose(0x14A);                                   // Continue
        assertTrue(Phone.waitState(101, 10000));
        assertEquals(1, Phone.getInt("levelIndex"));
    }
}
