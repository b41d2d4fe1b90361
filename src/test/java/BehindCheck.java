import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Test MIDlet that begins behind the start-up payload check: it sets BattleCanvas's static state
 * to what a passed check leaves (its MIDlet, the run state, and check strings with matching
 * expected hashes),
 * shows a full-screen canvas in the splash's place and starts the game as the splash does.
 */
public class BehindCheck extends GameMIDlet implements Runnable {

    protected void startApp() {
        try {
            set("midlet", this);
            set("runState", new Integer(1));
            String[] strings = new String[20];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = "test" + i;
            }
            set("checkStrings", strings);
            Method hash = BattleCanvas.class.getDeclaredMethod("hashString", new Class[] {String.class});
            hash.setAccessible(true);
            // Each expected hash is hashString of its check string less this elapsed value, so
            // both hashes agree with the elapsed the canvas already holds.
            long elapsed = ((Long) get("elapsed")).longValue();
            set("expectedHash12", new Integer((int) (((Integer) hash.invoke(null, new Object[] {strings[12]})).intValue() - elapsed)));
            set("expectedHash15", new Long(((Integer) hash.invoke(null, new Object[] {strings[15]})).intValue() - elapsed));
            // This empty full-screen canvas takes the splash's place on the display.
            Canvas splash = new Canvas() {
                protected void paint(Graphics g) {
                }
            };
            splash.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(splash);
            // As the splash's thread does once the splash is on screen.
            new Thread(this).start();
        } catch (Exception e) {
            // A reflection failure, such as a renamed field, ends startApp at once as an unchecked
            // exception.
            throw new RuntimeException(e.toString());
        }
    }

    public void run() {
        // The game is started only once BattleCanvas.currentDisplayable() gives a screen, that is
        // after the canvas set in startApp is shown.
        while (BattleCanvas.currentDisplayable() == null) {
            Thread.yield();
        }
        initGame();
        startGame();
    }

    /**
     * These read and write static fields (null receiver); setAccessible lets private ones be
     * reached.
     */
    private static Object get(String name) throws Exception {
        Field f = BattleCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void set(String name, Object value) throws Exception {
        Field f = BattleCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
