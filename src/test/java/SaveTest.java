import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {

    /**
     * stats.clone() copies only the outer array, so each row is cloned too; the copy then stays as
     * it was whatever the game does later.
     */
    static int[][][] units(BattleCanvas game) {
        int[][][] a = new int[game.units.length][][];
        for (int i = 0; i < a.length; i++) {
            a[i] = game.units[i].stats.clone();
            for (int j = 0; j < a[i].length; j++) {
                a[i][j] = a[i][j].clone();
            }
        }
        return a;
    }

    @Test
    public void aBattleSavedFromTheMenuComesBackWholeOnContinue() throws InterruptedException {
        BattleCanvas game = Phone.toPlayerTurn().controller;
        Phone.press(-4);
        Phone.press(-2);
        // the battle as a player may have left it: turn 3, a hurt unit, the neutral cell (3, 6)
        // taken by side 0, funds spent, the event fired, battle animation off, sound off
        game.turnCount = 3;
        game.units[0].stats[0][8] -= 5;
        game.mapView.setCellValue(3, 6, 1);
        game.funds[0] = 1500;
        game.eventFired[0] = true;
        GameState.soundSettings[1] = GameState.soundSettings[2] = 1;
        int row = game.mapView.selRow, col = game.mapView.selCol;
        int[][][] units = units(game);
        // Only the reference is kept: loading must bring a new array (assertNotSame) with the same
        // contents.
        short[][] cells = game.mapView.cellFlags;
        int[][] events = game.eventTriggers;
        byte[][] force = game.mapView.layout;

        // The left soft key opens the battle menu (state 23); entry 2 saves there.
        Phone.press(-6);
        Phone.waitFor(23);
        BattleMenuTest.pick(2);
        Phone.waitFor(23);
        // Status 0 for the "saveMW" record shows the save was written.
        assertEquals(0, game.saveStore.recordStatus("saveMW"));
        // spent after the save, and back to the title
        game.funds[0] = 0;
        GameState.soundSettings[1] = GameState.soundSettings[2] = 0;
        BattleMenuTest.pick(1);
        Phone.waitFor(3);

        Phone.press(-5);
        Phone.waitFor(7);
        // Down, then fire, picks continue on the new-game screen (state 7).
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(2, Screen.loadTarget);
        Phone.waitFor(14);
        assertNotSame(cells, game.mapView.cellFlags);
        assertEquals(0, Screen.stage);
        assertEquals(3, game.turnCount);
        assertEquals(0, game.currentSide);
        assertArrayEquals(new byte[] {1, 2}, game.sideControl);
        assertEquals(row, game.mapView.selRow);
        assertEquals(col, game.mapView.selCol);
        assertArrayEquals(units, units(game));
        // the 15-unit cap counts the loaded units once, as after a fresh start
        assertArrayEquals(new byte[] {2, 2, 0, 0}, game.unitCounts);
        assertArrayEquals(cells, game.mapView.cellFlags);
        assertArrayEquals(force, game.mapView.layout);
        // the taken cell is side 0's again, drawn with its tile for side 0
        assertEquals(0, game.cellOwners[1]);
        assertEquals(4, game.mapView.getCellData(3, 6));
        // Side 0's funds come back from the save; side 1 still has its starting 2000.
        assertArrayEquals(new int[] {1500, 2000}, game.funds);
        assertArrayEquals(events, game.eventTriggers);
        assertArrayEquals(new boolean[] {true}, game.eventFired);
        assertEquals("胜利条件：击破全部敌军", game.winText);
        // A 1 means switched off (SettingsTest); the sound and animation settings saved come back,
        // the music stays on.
        assertArrayEquals(new byte[] {0, 1, 1}, GameState.soundSettings);
        // and it goes on: the map paints and the cursor moves
        assertTrue(Phone.shows(0));
        Phone.press(-1);
        assertEquals(row - 1, game.mapView.selRow);
    }
}
