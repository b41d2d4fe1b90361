import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

/** Keys and interruptions as the phone gives them to the game; music as the game holds it. */
final class Keys {

    static GameCanvas canvas() {
        return GameMIDlet.instance.canvas;
    }

    static void press(int key) {
        // A tap gives both a press and a release, as the phone delivers them.
        canvas().keyPressed(key);
        canvas().keyReleased(key);
    }

    /** A left or right key on the main menu; waits until the menu has stopped sliding. */
    static void move(int key) throws InterruptedException {
        press(key);
        MainMenuScreen m = canvas().menuScreen;
        // A key pressed while the menu slides is let go, so this waits up to 200 × 20 ms = 4 s for
        // both counts and flags to clear.
        for (int i = 0; i < 200 && (m.pendingMove || m.moveCountA != 0 || m.moveCountB != 0
                || m.movingLeft || m.movingRight); i++) {
            Thread.sleep(20);
        }
    }

    /** Another screen (a call) takes the display from the game. */
    static void callBegins() throws InterruptedException {
        Display.getDisplay(GameMIDlet.instance).setCurrent(new Form("call"));
        waitPaused(true);
    }

    /** The call ends: the game gets the display back. */
    static void callEnds() throws InterruptedException {
        Display.getDisplay(GameMIDlet.instance).setCurrent(canvas());
        waitPaused(false);
    }

    private static void waitPaused(boolean paused) throws InterruptedException {
        // The paused flag follows a display change a little later; this waits up to 100 × 20 ms =
        // 2 s.
        for (int i = 0; i < 100 && canvas().paused != paused; i++) {
            Thread.sleep(20);
        }
    }

    /** Whether the game's music player is started, given a little time to start. */
    static boolean musicPlays() throws InterruptedException {
        // The player is looked for afresh each round, since it can be made after this call; the
        // wait is up to 80 × 25 ms = 2 s.
        for (int i = 0; i < 80; i++) {
            Player p = canvas().player;
            if (p != null && p.getState() == Player.STARTED) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }
}
