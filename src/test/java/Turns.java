import java.lang.reflect.Field;

/** Ends the player's turn, plays the computer side's turn and a stage's story, as a player does. */
final class Turns {

    static BattleCanvas game() {
        return GameMIDlet.instance.canvas.controller;
    }

    static Object field(String name) throws Exception {
        Field f = BattleCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game());
    }

    /** Waits until the player's side (0) has the map (state 14) and keeps it for a few frames. */
    static void playerTurn() throws InterruptedException {
        // Side 0 must hold state 14 for three polls in a row, so a passing frame of 14 does not
        // count. The limit is 1600 polls, about 40 s.
        for (int i = 0, ok = 0; ok < 3; i++) {
            if (i > 1600) {
                throw new AssertionError("state " + Screen.state + "/" + Screen.subState + ", side " + game().currentSide);
            }
            ok = Screen.state == 14 && game().currentSide == 0 ? ok + 1 : 0;
            Thread.sleep(25);
        }
    }

    /** Moves the cursor to a free plain cell, where fire opens the end-turn menu, and ends the turn. */
    static void endTurn() throws InterruptedException {
        playerTurn();
        TileMap map = game().mapView;
        int[] keys = {-1, -2, -3, -4};
        // Stops on a cell with no unit (low part 31 or more) and value 60. Each try steps back
        // first: (k - 1) ^ 1 picks the opposite key. Only the start cell and its four neighbours
        // are tried.
        for (int k = 0; map.getCellLow(map.selRow, map.selCol) < 31 || map.getCellValue(map.selRow, map.selCol) != 60; k++) {
            if (k > 0) {
                Keys.press(keys[k - 1 ^ 1]);
            }
            Keys.press(keys[k]);
        }
        // Fire opens the end-turn menu (state 22); fire again ends the turn.
        Keys.press(-5);
        Phone.waitFor(22);
        Keys.press(-5);
    }

    /**
     * Plays the computer side's turn, reading through the command hints and answering each attack
     * on the player's units with the command answer, until the player's turn is back or the stage
     * script runs (state 33).
     */
    static void enemyTurn(int answer) throws Exception {
        Phone.waitFor(18);
        BattleCanvas g = game();
        for (int i = 0, ok = 0; ok < 3; i++) {
            // Returns without failing on timeout or when the script takes over; callers check what
            // follows.
            if (i > 2400 || Screen.state == 33) {
                return;
            }
            // State 34 shows a command hint, read on with fire.
            if (Screen.state == 34) {
                Keys.press(-5);
            } else if (Screen.state == 21 && g.actionPending && g.currentSide != 0) {
                byte[] menu = (byte[]) field("commandIds");
                // Left steps through the menu until the selected command's id is the answer, then
                // fire picks it.
                Keys.press(menu[((Byte) field("commandIndex")).byteValue()] == answer ? -5 : -4);
            }
            ok = Screen.state == 14 && g.currentSide == 0 ? ok + 1 : 0;
            Thread.sleep(25);
        }
    }

    /** Takes every unit of side off the map, as if the player had destroyed them. */
    static void beat(int side) {
        BattleCanvas g = game();
        // Each side has 30 unit slots; -1 in row 0 marks an empty one.
        for (int i = 0; i < 30; i++) {
            int[] u = g.units[side].stats[i];
            if (u[0] != -1) {
                // Low part 31 leaves the cell with no unit, as after a kill.
                g.mapView.setCellPacked(u[1], u[2], 0, 31);
                g.units[side].clearSlot(i);
            }
        }
    }

    static int count(int side) {
        int n = 0;
        for (int i = 0; i < 30; i++) {
            n += game().units[side].stats[i][0] != -1 ? 1 : 0;
        }
        return n;
    }

    /** Plays a stage's story (chapter card, story scroll, dialogue, conditions) onto the map. */
    static void story() throws InterruptedException {
        Phone.story();
        // Waits for side 0 to hold the map before the caller acts on it.
        playerTurn();
    }
}
