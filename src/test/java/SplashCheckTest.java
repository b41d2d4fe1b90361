/*
 * Starts GameMIDlet directly, not behind the start-up check, and expects it to end at the splash
 * without ever building its canvas.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SplashCheckTest {

    @Test
    public void withoutThePayloadTheMidletEndsAtTheSplash() throws InterruptedException {
        Phone.run("GameMIDlet");
        // Polls for up to 200 × 25 ms, about five seconds, until GameMIDlet is no longer current.
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet; i++) {
            Thread.sleep(25);
        }
        assertTrue(GameMIDlet.instance != null);
        assertTrue(!(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
        assertNull(GameMIDlet.instance.canvas);
    }
}
