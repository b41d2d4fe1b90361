/*
 * Starts the game behind its start-up check and tells its screens by colour: the loading screen's
 * two images, then the main menu's title and footer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartUpTest {

    /** Colours of the blank placeholders: /dream.png, /bbx.png, /la.bin and /10290027.bin. */
    static final int DREAM = 0x204080, BBX = 0xC08020, TITLE = 0x182848, FOOTER = 0x303030;

    @Test
    public void theLoadingScreenGivesWayToTheMainMenu() throws InterruptedException {
        Phone.run("BehindCheck");
        Phone.waitFor(1);
        assertTrue(Phone.shows(DREAM));
        assertTrue(Phone.shows(BBX));
        // State 1 is the loading screen; state 3 is the menu that follows it.
        Phone.waitFor(3);
        assertEquals(3, Screen.state);
        assertTrue(Phone.shows(TITLE));
        assertTrue(Phone.shows(FOOTER));
    }
}
