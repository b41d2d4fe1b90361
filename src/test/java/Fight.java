/** A fight on stage 0 as a player plays it (keys through MapKeys), and a look at the canvas. */
final class Fight {

    static int[] unit(int side, int slot) {
        return MapKeys.game().units[side].stats[slot];
    }

    static Object get(String name) throws Exception {
        return MapKeys.get(MapKeys.game(), name);
    }

    /**
     * A new game to stage 0's first player turn, the battle animation switched off in the
     * settings first or left on; the first enemy has come to (3, 4), a move and a shot from Kai.
     */
    static void begin(boolean animation) throws Exception {
        Phone.start();
        // The settings entry is second on the main menu. Up, right and fire change the option and
        // keep it, and left brings the menu back to its first entry.
        if (!animation) {
            Keys.move(-4);
            Keys.press(-5);
            Keys.press(-1);
            Keys.press(-4);
            Keys.press(-5);
            Keys.move(-3);
        }
        Phone.newGame();
        Phone.story();
        TileMap m = MapKeys.game().mapView;
        int[] enemy = unit(1, 0);
        // The enemy's old cell is cleared first (slot 31 means empty), so the map and the unit's
        // stats agree.
        m.setCellPacked(enemy[1], enemy[2], 0, 31);
        enemy[1] = 3;
        enemy[2] = 4;
        // Stats 3 and 4 are pixel positions of 24 px tiles: row 3 × 24 = 72 and column 4 × 24 =
        // 96.
        enemy[3] = 72;
        enemy[4] = 96;
        // Cell (3, 4) now holds side 1, slot 0.
        m.setCellPacked(3, 4, 1, 0);
    }

    /** The command menu of the unit at (row, col). */
    static void select(int row, int col) throws Exception {
        MapKeys.cursorTo(row, col);
        Phone.press(-5);
        Phone.waitFor(21);
    }

    /** In Kai's menu at (6, 1): he moves up 3 and right n (2: next to the enemy); his menu again. */
    static void moveKai(int n) throws Exception {
        MapKeys.command(3);
        // From (6, 1), Kai goes up 3 to row 3 and right n; with n = 2 he reaches (3, 3), next to
        // the enemy at (3, 4).
        MapKeys.cursorTo(3, 1 + n);
        Phone.press(-5);
        Phone.waitFor(21);
    }

    /** The attack command, weapon row 1, then fire on the target the cursor is on. */
    static void attack() throws Exception {
        MapKeys.command(2);
        Phone.waitFor(43);
        Phone.press(-5);
        Phone.waitFor(32);
        Phone.press(-5);
    }

    /** Waits for the fight to end (the player's turn or the stage script); returns the states passed, as ",a,b,". */
    static String end() throws InterruptedException {
        StringBuffer seen = new StringBuffer(",");
        // Polling ends on state 14 or 33, or after 2000 × 20 ms = 40 s. Only changes are recorded,
        // so a state held over many polls appears once.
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
