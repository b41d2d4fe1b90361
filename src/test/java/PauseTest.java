/*
 * Checks that a phone call stops the music and that the game comes back on the screen it left,
 * with the music back only if the settings had it on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    @Test
    public void aCallStopsTheMusicAndTheSameScreenGoesOnAfterIt() throws InterruptedException {
        Phone.start();
        Keys.move(-4);
        Keys.press(-5);
        Keys.callBegins();
        assertFalse(Keys.musicPlays());
        Keys.callEnds();
        assertEquals(4, Screen.state);
        assertTrue(Keys.musicPlays());
        // with the music switched off it stays off after a call
        Keys.press(-4);
        Keys.press(-5);
        Keys.callBegins();
        Keys.callEnds();
        // Fire applied the switched-off music and left screen 3 before the call.
        assertEquals(3, Screen.state);
        assertFalse(Keys.musicPlays());
    }
}
