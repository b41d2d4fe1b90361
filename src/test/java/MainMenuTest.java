import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainMenuTest {

    @Test
    public void leftAndRightGoOverFiveEntriesAndFirePicksOne() throws InterruptedException {
        GameCanvas c = Phone.start();
        // Entries 0 to 3 lead to states 7, 4, 5 and 6, and -7 always returns to state 3.
        int[] screens = {7, 4, 5, 6};
        for (int i = 0; i < 4; i++) {
            assertEquals(i, c.menuScreen.selected);
            Keys.press(-5);
            assertEquals(screens[i], Screen.state);
            Keys.press(-7);
            assertEquals(3, Screen.state);
            Keys.move(-4);
        }
        // right from the fifth entry wraps to the first; a second key while the menu slides is let go
        Keys.press(-4);
        // From entry 4, the first right wraps to 0; this second right comes while the menu slides
        // and is let go, so entry 0 stays selected.
        Keys.move(-4);
        assertEquals(0, c.menuScreen.selected);
        Keys.move(-3);
        assertEquals(4, c.menuScreen.selected);
        // the menu made for another screen, outside the battle, shows the title as this one does
        Image image = Image.createImage(Screen.width, Screen.height);
        // The screen is painted into an image of screen size and scanned for the title colour.
        new MainMenuScreen(Screen.width, Screen.height, 0, -30, false, false).paint(image.getGraphics());
        int[] rgb = new int[Screen.width * Screen.height];
        image.getRGB(rgb, 0, Screen.width, 0, 0, Screen.width, Screen.height);
        boolean title = false;
        // Alpha is masked off before the compare.
        for (int i = 0; i < rgb.length; i++) {
            title |= (rgb[i] & 0xFFFFFF) == StartUpTest.TITLE;
        }
        assertTrue(title);
        // the fifth entry ends the MIDlet, and its music with it
        Keys.press(-5);
        // After the fifth entry no GameMIDlet is current, and its player no longer plays.
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
        assertFalse(Keys.musicPlays());
    }
}
