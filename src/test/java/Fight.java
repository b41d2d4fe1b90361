import java.lang.reflect.Field;

/** A fight on stage 0 as a player plays it, and a look at the canvas's private state. */
final class Fight {

    static BattleCanvas game() {
        return GameMIDlet.instance.canvas.controller;
    }

    static int[] unit(int side, int slot) {
        return game().units[side].stats[slot];
    }

    static Object get(String name) throws Exception {
        Field f = BattleCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game());
    }

    /**
     * A new game to stage 0's first player turn, the battle animation switched off in the
     * settings first or left on; the first enemy has come to (3, 4), a move and a shot from Kai.
     */
    static void begin(boolean animation) throws InterruptedException {
        Phone.start();
        if (!animation) {
            Keys.move(-4);
            Keys.press(-5);
            Keys.press(-1);
            Keys.press(-4);
            Keys.press(-5);
            Keys.move(-3);
        }
        Phone.newGame();
        for (int i = 0; i < 800 && Screen.state != 14; i++) {
            int op = Screen.subState;
            if (Screen.state == 33 && (op == 0 || op == 1 || op == 2 || op == 11)) {
                Phone.press(op == 1 ? -7 : -5);
            } else {
                Thread.sleep(25);
            }
        }
        Phone.waitFor(14);
        TileMap m = game().mapView;
        int[] enemy = unit(1, 0);
        m.setCellPacked(enemy[1], enemy[2], 0, 31);
        enemy[1] = 3;
        enemy[2] = 4;
        enemy[3] = 72;
        enemy[4] = 96;
        m.setCellPacked(3, 4, 1, 0);
    }

    /** Waits until the command menu takes keys, reading the hint that comes first if any. */
    static void menu() throws Exception {
        for (int i = 0; i < 400 && !(Screen.state == 21 && game().actionPending); i++) {
            if (Screen.state == 34) {
                Keys.press(-5);
            }
            Thread.sleep(10);
        }
        Phone.waitFor(21);
    }

    /** Presses the keys one by one, each once the map cursor has stopped. */
    static void keys(int[] keys) throws InterruptedException {
        for (int i = 0; i < keys.length; i++) {
            TileMap map = game().mapView;
            for (int j = 0; j < 100 && (map.moving != 0 || map.animating != 0); j++) {
                Thread.sleep(10);
            }
            Phone.press(keys[i]);
        }
    }

    /** Moves the map cursor to (row, col) and opens the command menu of the unit there. */
    static void select(int row, int col) throws Exception {
        TileMap map = game().mapView;
        for (int i = 0; i < 20 && (map.selRow != row || map.selCol != col); i++) {
            keys(new int[] {map.selRow > row ? -1 : map.selRow < row ? -2 : map.selCol > col ? -3 : -4});
        }
        keys(new int[] {-5});
        menu();
    }

    /** Kai, at (6,1) with the cursor on him, moves up 3 and right n: next to the enemy at (3,4) for n 2. */
    static void moveKai(int n) throws Exception {
        select(6, 1);
        Phone.press(-5);
        Phone.waitFor(31);
        keys(new int[] {-1, -1, -1});
        for (int i = 0; i < n; i++) {
            keys(new int[] {-4});
        }
        keys(new int[] {-5});
        menu();
    }

    /** The attack command, weapon row 1, then fire on the target the cursor is on: the fight begins. */
    static void attack() throws Exception {
        Phone.press(-5);
        Phone.waitFor(43);
        Phone.press(-5);
        Phone.waitFor(32);
        Phone.press(-5);
    }

    /** Waits for the fight to end (the player's turn or the stage script); returns the states passed, as ",a,b,". */
    static String end() throws InterruptedException {
        StringBuffer seen = new StringBuffer(",");
        for (int i = 0, last = -1; i < 2000 && last != 14 && last != 33; i++) {
            if (Screen.state != last) {
                last = Screen.state;
                seen.append(last).append(',');
            }
            Thread.sleep(20);
        }
        return seen.toString();
    }
}
