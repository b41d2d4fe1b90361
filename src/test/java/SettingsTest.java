import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {

    static void shows(int music, int sound, int animation) {
        assertArrayEquals(new byte[] {(byte) music, (byte) sound, (byte) animation}, GameState.soundSettings);
    }

    @Test
    public void settingsChangeWithTheKeysAndAreAppliedOrDiscarded() throws InterruptedException {
        GameCanvas c = Phone.start();
        // the menu tune plays from start-up on
        assertEquals(c.menuMusicId, GameCanvas.musicId);
        assertTrue(Keys.musicPlays());
        Keys.move(-4);
        Keys.press(-5);
        assertEquals(4, Screen.state);
        // left/right switch the row's setting, up/down (or 2/8) go between the rows
        Keys.press(-4);
        Keys.press(-2);
        Keys.press(54);
        Keys.press(56);
        Keys.press(-3);
        shows(1, 1, 1);
        // -7 discards the changes: all settings back to 0 and the music still on.
        Keys.press(-7);
        assertEquals(3, Screen.state);
        shows(0, 0, 0);
        assertTrue(Keys.musicPlays());
        // music off, applied with fire
        Keys.press(-5);
        Keys.press(-4);
        Keys.press(-5);
        assertEquals(3, Screen.state);
        assertFalse(Keys.musicPlays());
        // up from the first row wraps to battle animation; the left soft key applies it alone
        Keys.press(-5);
        Keys.press(-1);
        Keys.press(-4);
        // The left soft key applies what is shown, as fire does, leaving the music off.
        Keys.press(-6);
        shows(1, 0, 1);
        assertFalse(Keys.musicPlays());
        // what was applied is what -7 goes back to
        Keys.press(-5);
        // Key 4 (code 52) changes the first row; -7 then returns to the last applied (1, 0, 1).
        Keys.press(52);
        Keys.press(-7);
        shows(1, 0, 1);
        // music on again, applied with 5
        Keys.press(-5);
        Keys.press(-4);
        // Key 5 (code 53) applies, as fire does.
        Keys.press(53);
        shows(0, 0, 1);
        assertTrue(Keys.musicPlays());
    }
}
