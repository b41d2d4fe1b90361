import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayerTurnTest {

    /** Colours: plain and forest tiles, the move range, a unit that has acted, the status frame. */
    static final int PLAIN = 0x40A040, FOREST = 0x806040, RANGE = 0x00FF00, GREY = 0x808080, FRAME = 0x636363;

    @Test
    public void playerMovesWaitsViewsStatusAndEndsTheTurn() throws Exception {
        Phone.toPlayerTurn();
        BattleCanvas g = MapKeys.game();
        TileMap m = g.mapView;
        int[] hero = g.units[0].stats[0];
        // The cursor moves; the terrain bar shows the cell under it.
        MapKeys.cursorTo(5, 2);
        // Twelve pixels in from the bottom-right corner lies inside the terrain bar.
        assertEquals(FOREST, MapKeys.pixel(Screen.width - 12, Screen.height - 12));
        MapKeys.cursorTo(6, 1);
        assertEquals(PLAIN, MapKeys.pixel(Screen.width - 12, Screen.height - 12));

        // The hero's command menu; 移动 shows the move range, -7 takes it back.
        Phone.press(-5);
        MapKeys.command(3);
        assertEquals(31, Screen.state);
        assertTrue(m.walkable[1][1]);
        assertTrue(Phone.shows(RANGE));
        Phone.press(-7);
        assertEquals(21, Screen.state);
        // Cancelling drops the range array itself, not only its drawing.
        assertNull(m.walkable);
        assertFalse(Phone.shows(RANGE));

        // Moved along the path to (4, 1), the hero gets the menu again there.
        MapKeys.command(3);
        MapKeys.cursorTo(4, 1);
        Phone.press(-5);
        Phone.waitFor(21);
        // Stats 1 and 2 are the row and column; stat 3 is the row times 24, here 96.
        assertEquals(4, hero[1]);
        assertEquals(1, hero[2]);
        assertEquals(4 * 24, hero[3]);
        // A cell's low part holds its unit's slot; 31 marks no unit, so the old cell is freed.
        assertEquals(0, m.getCellLow(4, 1));
        assertEquals(31, m.getCellLow(6, 1));

        // 待机 ends its action: it turns grey and the cursor goes to the next unit.
        assertFalse(Phone.shows(GREY));
        MapKeys.command(1);
        Phone.waitFor(14);
        // Stat 16 goes to 3 on waiting and back to 2 when the side's turn comes round again.
        assertEquals(3, hero[16]);
        assertTrue(Phone.shows(GREY));
        // The cursor jumps to the next unit, the repair unit at (6, 2).
        assertEquals(6, m.selRow);
        assertEquals(2, m.selCol);

        // 状态 of the repair unit: its status screen, -7 back to the menu and the map.
        Phone.press(-5);
        MapKeys.command(0);
        assertEquals(19, Screen.state);
        assertEquals("米娅", g.menuPanel.rows[0][0]);
        assertTrue(Phone.shows(FRAME));
        Phone.press(-7);
        assertEquals(21, Screen.state);
        MapKeys.ready();
        Phone.press(-7);
        assertEquals(14, Screen.state);

        // Fire on an empty cell opens the end-turn menu; 结束回合 passes the turn to side 1,
        // whose turn passes it back: turn 2, the hero ready again.
        MapKeys.cursorTo(5, 1);
        Phone.press(-5);
        assertEquals(22, Screen.state);
        Phone.press(-5);
        assertEquals(1, g.currentSide);
        MapKeys.waitForTurn(0);
        assertEquals(2, g.turnCount);
        assertEquals(2, hero[16]);
    }
}
