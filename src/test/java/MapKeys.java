import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

/** The player's turn as the keys give it: the map cursor, the command menu and its hints. */
final class MapKeys {

    static BattleCanvas game() {
        return GameMIDlet.instance.canvas.controller;
    }

    /** Moves the map cursor with the arrow keys onto (row, col). */
    static void cursorTo(int row, int col) throws InterruptedException {
        TileMap m = game().mapView;
        // The cursor takes at most 60 steps, then the method throws with where it stopped.
        for (int i = 0; i < 60 && (m.selRow != row || m.selCol != col); i++) {
            // Rows are matched first, then columns. Each press waits up to 20 × 10 ms for the
            // cursor's move to finish.
            Phone.press(m.selRow > row ? -1 : m.selRow < row ? -2 : m.selCol > col ? -3 : -4);
            for (int j = 0; j < 20 && (m.moving != 0 || m.animating != 0); j++) {
                Thread.sleep(10);
            }
        }
        if (m.selRow != row || m.selCol != col) {
            throw new AssertionError("cursor at " + m.selRow + "," + m.selCol);
        }
    }

    /**
     * In the command menu (state 21) goes right to command c and picks it with fire. The hint
     * that the first look at a command brings (state 34) is read and closed with fire.
     */
    static void command(int c) throws Exception {
        BattleCanvas g = game();
        for (int i = 0; i < 200; i++) {
            byte[] queue = (byte[]) get(g, "commandIds");
            // commandIds lists the menu's commands in order; commandIndex is the one under the
            // cursor.
            int at = queue[((Byte) get(g, "commandIndex")).byteValue()];
            if (Screen.state == 34) {
                Phone.press(-5);
            } else if (Screen.state != 21) {
                // Any other state means the pick has taken effect.
                return;
            } else if (!g.actionPending || at == c && !g.hintShown[c]) {
                Thread.sleep(25);
            } else {
                Phone.press(at == c ? -5 : -4);
            }
        }
        throw new AssertionError("state " + Screen.state);
    }

    /** Waits until the command menu takes keys (the game sets actionPending on its tick). */
    static void ready() throws InterruptedException {
        for (int i = 0; i < 100 && !game().actionPending; i++) {
            Thread.sleep(10);
        }
    }

    /**
     * Waits until side's turn is on the map (state 14). The side before sets the next side a
     * moment before it leaves state 14, so the state must hold a while.
     */
    static void waitForTurn(int side) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            if (Screen.state == 14 && game().currentSide == side) {
                // The state and side must still hold after 100 ms, since the next side is set a
                // moment before state 14 is left.
                Thread.sleep(100);
                if (Screen.state == 14 && game().currentSide == side) {
                    return;
                }
            }
            Thread.sleep(25);
        }
        throw new AssertionError("state " + Screen.state + ", side " + game().currentSide);
    }

    /** The colour the screen shows at (x, y). */
    static int pixel(int x, int y) {
        Image image = Image.createImage(Screen.width, Screen.height);
        GameMIDlet.instance.canvas.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off so the colour compares as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    static Object get(Object o, String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's own class.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
