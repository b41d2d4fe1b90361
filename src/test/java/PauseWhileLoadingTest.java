import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseWhileLoadingTest {

    /** No music player exists yet while loading; a call then must not stop the game. */
    @Test
    public void aCallOnTheLoadingScreenLeavesTheGameGoing() throws InterruptedException {
        Phone.run("BehindCheck");
        Phone.waitFor(1);
        // The call falls on the loading screen (state 1); the menu must still follow, with its
        // tune.
        Keys.callBegins();
        Keys.callEnds();
        Phone.waitFor(3);
        assertTrue(Keys.musicPlays());
    }
}
