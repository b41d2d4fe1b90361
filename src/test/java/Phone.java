import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Runs a MIDlet in MicroEmulator's headless mode on a 240x320 screen and watches the game. */
final class Phone {

    static void run(String midlet) {
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", midlet});
    }

    /** Starts the game behind the start-up check and waits for the main menu. */
    static GameCanvas start() throws InterruptedException {
        run("BehindCheck");
        waitFor(3);
        return GameMIDlet.instance.canvas;
    }

    static void waitFor(int state) throws InterruptedException {
        for (int i = 0; i < 400 && Screen.state != state; i++) {
            Thread.sleep(25);
        }
        if (Screen.state != state) {
            throw new AssertionError("state " + Screen.state + ", expected " + state);
        }
    }

    /** Paints the game as the screen shows it and tells whether a colour is on it. */
    static boolean shows(int rgb) {
        Image image = Image.createImage(Screen.width, Screen.height);
        GameMIDlet.instance.canvas.paint(image.getGraphics());
        int[] pixels = new int[Screen.width * Screen.height];
        image.getRGB(pixels, 0, Screen.width, 0, 0, Screen.width, Screen.height);
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == rgb) {
                return true;
            }
        }
        return false;
    }
}
