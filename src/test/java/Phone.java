import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Runs a MIDlet in MicroEmulator's headless mode on a 240x320 screen and watches the game. */
final class Phone {

    static void run(String midlet) {
        // The system class loader puts the game in the tests' own loader, so the statics they read
        // (Screen, GameMIDlet.instance) are the running game's.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", midlet});
    }

    /** Starts the game behind the start-up check and waits for the main menu. */
    static GameCanvas start() throws InterruptedException {
        run("BehindCheck");
        waitFor(3);
        return GameMIDlet.instance.canvas;
    }

    static void waitFor(int state) throws InterruptedException {
        // At most 400 polls of 25 ms, about ten seconds, then fails with the state reached.
        for (int i = 0; i < 400 && Screen.state != state; i++) {
            Thread.sleep(25);
        }
        if (Screen.state != state) {
            throw new AssertionError("state " + Screen.state + ", expected " + state);
        }
    }

    /** Waits for the stage script (state 33) to run the step whose opcode is op (Screen.subState). */
    static void waitForStep(int op) throws InterruptedException {
        // Both the state and the opcode must match; the script passes through other opcodes first.
        for (int i = 0; i < 400 && (Screen.state != 33 || Screen.subState != op); i++) {
            Thread.sleep(25);
        }
        if (Screen.state != 33 || Screen.subState != op) {
            throw new AssertionError("state " + Screen.state + "/" + Screen.subState + ", expected 33/" + op);
        }
    }

    /**
     * Presses a key and holds it for two frames, as a player does: the game reads some keys
     * (map dialogue, the map) on its tick while they are held, and the release clears them.
     */
    static void press(int key) throws InterruptedException {
        GameCanvas canvas = GameMIDlet.instance.canvas;
        canvas.keyPressed(key);
        // Two frames plus 10 ms, so at least two ticks see the key down before the release.
        Thread.sleep(2 * Screen.frameDelay + 10);
        canvas.keyReleased(key);
    }

    /** From the main menu: "start", then "new game"; returns once stage 0's script runs. */
    static void newGame() throws InterruptedException {
        press(-5);
        waitFor(7);
        press(-5);
        waitFor(33);
    }

    /** Starts the game, begins a new game and plays stage 0's story until the player's turn. */
    static GameCanvas toPlayerTurn() throws InterruptedException {
        GameCanvas canvas = start();
        newGame();
        story();
        return canvas;
    }

    /**
     * Plays a stage's story (fire on the chapter card, the map dialogue and the conditions panel,
     * -7 on the story scroll) until the player's turn on the map (state 14).
     */
    static void story() throws InterruptedException {
        // Bounded at 800 rounds; the waitFor after it fails with the state if the story stalls.
        for (int i = 0; i < 800 && Screen.state != 14; i++) {
            int op = Screen.subState;
            // Only these opcodes wait for a key: 1 (the scroll) takes -7, the others fire. Every
            // other step runs on its own.
            if (Screen.state == 33 && (op == 0 || op == 1 || op == 2 || op == 11)) {
                press(op == 1 ? -7 : -5);
            } else {
                Thread.sleep(25);
            }
        }
        waitFor(14);
    }

    /** Paints the game as the screen shows it and tells whether a colour is on it. */
    static boolean shows(int rgb) {
        Image image = Image.createImage(Screen.width, Screen.height);
        // Paints a fresh frame into an off-screen image rather than reading what was last shown.
        GameMIDlet.instance.canvas.paint(image.getGraphics());
        int[] pixels = new int[Screen.width * Screen.height];
        image.getRGB(pixels, 0, Screen.width, 0, 0, Screen.width, Screen.height);
        for (int i = 0; i < pixels.length; i++) {
            // getRGB gives ARGB; the alpha byte is masked off before comparing.
            if ((pixels[i] & 0xFFFFFF) == rgb) {
                return true;
            }
        }
        return false;
    }
}
