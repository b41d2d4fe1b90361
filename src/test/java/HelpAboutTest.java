import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest {

    /** The colour of GameState's text panel. */
    static final int PANEL = 0x242A45;

    /** Paints the screen and gives the first line of the text shown. */
    static String firstLine() {
        assertTrue(Phone.shows(PANEL));
        return Keys.canvas().gameState.dialog[0];
    }

    @Test
    public void helpPagesAndTheAboutTextAreShownAndPaged() throws InterruptedException {
        Phone.start();
        // Two rights from the first entry reach help (state 5).
        Keys.move(-4);
        Keys.move(-4);
        Keys.press(-5);
        assertEquals(5, Screen.state);
        assertEquals("操作说明", firstLine());
        Keys.press(-4);
        assertEquals("战斗说明", firstLine());
        // two help pages: both ways round wrap
        Keys.press(-4);
        assertEquals("操作说明", firstLine());
        Keys.press(-3);
        assertEquals("战斗说明", firstLine());
        // -7 goes back to the main menu at the entry it left from, so one more right reaches about
        // (state 6).
        Keys.press(-7);
        assertEquals(3, Screen.state);
        Keys.move(-4);
        Keys.press(-5);
        assertEquals(6, Screen.state);
        assertEquals("机甲战术", firstLine());
        Keys.press(-7);
        assertEquals(3, Screen.state);
    }
}
