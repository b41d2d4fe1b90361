import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MapRulesTest {

    static final int NO_FUNDS = 0xABCDEF;

    @Test
    public void moveRangeFundsAndScroll() throws Exception {
        Phone.toPlayerTurn();
        BattleCanvas g = MapKeys.game();
        TileMap m = g.mapView;
        // An enemy has come to (5, 1), above the hero at (6, 1); the ally stands at (6, 2).
        int[] enemy = g.units[1].stats[0];
        // As in Fight.begin: the old cell is cleared (slot 31) and the new cell is set to side 1,
        // slot 0.
        m.setCellPacked(enemy[1], enemy[2], 0, 31);
        enemy[1] = 5;
        enemy[2] = 1;
        m.setCellPacked(5, 1, 1, 0);

        // The hero's 5 moves are 50 points; a plain costs 10, a forest 20.
        MapKeys.cursorTo(6, 1);
        Phone.press(-5);
        MapKeys.command(3);
        boolean[][] w = m.walkable;
        assertTrue(w[6][5]);  // through the ally and onto a forest: 10+10+10+20
        assertFalse(w[6][6]); // one plain past that forest: 60
        assertFalse(w[5][1]); // the enemy's cell
        assertFalse(w[1][1]); // straight up was 50; round the enemy it is 70
        assertTrue(w[6][2]);  // the ally is passed through, but not stopped on
        MapKeys.cursorTo(6, 2);
        Phone.press(-5);
        // The move onto the ally is not taken, and state 31 shows instead.
        assertEquals(31, Screen.state);
        Phone.press(-7);
        MapKeys.ready();
        // The first -7 goes back to the command menu; this second one, once it takes keys, goes
        // out to the map.
        Phone.press(-7);
        assertEquals(14, Screen.state);

        // With 600 the factory sells neither unit (800, 700): a notice that the next key takes
        // away, and the funds kept.
        g.funds[0] = 600;
        MapKeys.cursorTo(1, 1);
        Phone.press(-5);
        // The first fire opens the factory, and the second tries to buy the first unit (800).
        Phone.press(-5);
        assertTrue(Phone.shows(NO_FUNDS));
        // Any key takes the notice away; this right also moves to the second unit (700), which 600
        // does not buy either.
        Phone.press(-4);
        assertFalse(Phone.shows(NO_FUNDS));
        Phone.press(-4);
        Phone.press(-5);
        assertTrue(Phone.shows(NO_FUNDS));
        assertEquals(20, Screen.state);
        assertEquals(600, g.funds[0]);
        Phone.press(-7);
        Phone.press(-7);
        assertEquals(14, Screen.state);

        // A map larger than the screen (13 rows shown) scrolls: from row 7 on the view follows
        // the cursor one row a step, keeping it 6 rows down.
        Image tile = Image.createImage(24, 24);
        // A 20 × 20 map with 400 cell bytes and one 24 px tile.
        TileMap big = new TileMap(new Image[] {tile}, null, null, 240, 320, 20, 20, new byte[400],
                new short[][] {{0, 0, 0, 0, 0, -10, 0, 0, 0}}, 10, 10, 13, 10, null, null, 0);
        for (int row = 1; row <= 9; row++) {
            big.onKey(-2);
            // Five steps per key let each cursor move and scroll finish.
            for (int i = 0; i < 5; i++) {
                big.advanceStep();
            }
        }
        assertEquals(9, big.selRow);
        // At row 9 the top row shown is 3, keeping the cursor 6 rows down.
        assertEquals(3, big.viewRow);
        assertEquals(-8, big.offsetY);
        // Down to the last row and back up to row 13 (7 from the end), which sits as it did on the way down.
        for (int i = 0; i < 16; i++) {
            // Ten downs take row 9 to 19, the last, and six ups bring it back to 13.
            big.onKey(i < 10 ? -2 : -1);
            for (int j = 0; j < 5; j++) {
                big.advanceStep();
            }
        }
        assertEquals(13, big.selRow);
        // The offset matches the way down, -8.
        assertEquals(-8, big.offsetY);
    }
}
