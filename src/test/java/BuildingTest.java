import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BuildingTest {

    @Test
    public void aUnitTakesABuildingTheFactorySellsAndTheBuildingRepairs() throws Exception {
        Phone.toPlayerTurn();
        BattleCanvas g = MapKeys.game();
        TileMap m = g.mapView;
        int[] hero = g.units[0].stats[0];
        // The hero has been hit: 50 HP and 20 EN short.
        hero[8] -= 50;
        // Stats 8 and 9 are HP and EN; stats 22 and 23 are their maxima.
        hero[9] -= 20;
        int hp = hero[8], en = hero[9];

        // Moved onto the neutral building at (7, 4) (value 41), the hero takes it for side 0:
        // value 1, owner 0 and side 0's building tile (fx[0][1] = 4); that is its action.
        Phone.press(-5);
        MapKeys.command(3);
        MapKeys.cursorTo(7, 4);
        Phone.press(-5);
        Phone.waitFor(21);
        assertEquals(1, m.getCellValue(7, 4));
        assertEquals(0, g.cellOwners[2]);
        assertEquals(4, m.getCellData(7, 4));
        // Stat 16 at 3 marks the unit as having acted.
        assertEquals(3, hero[16]);
        MapKeys.command(1);

        // Side 0's factory at (1, 1) lists its units (步兵机 800, 维修机 700); right and fire buy
        // the second for 700 of the 2000. It comes out on the factory and moves off it.
        MapKeys.cursorTo(1, 1);
        Phone.press(-5);
        assertEquals(20, Screen.state);
        Phone.press(-4);
        Phone.press(-5);
        Phone.waitFor(31);
        // 2000 less 700 leaves 1300.
        assertEquals(1300, g.funds[0]);
        int[] bought = g.units[0].stats[2];
        assertEquals(2, bought[0]);
        MapKeys.cursorTo(2, 0);
        Phone.press(-5);
        Phone.waitFor(21);
        // The low part of the cell holds the unit's slot, 2 here; 31 marks an empty cell.
        assertEquals(2, m.getCellLow(2, 0));
        MapKeys.command(1);

        // At the start of side 0's next turn the building (10 % a turn) repairs the hero.
        MapKeys.cursorTo(5, 1);
        Phone.press(-5);
        Phone.press(-5);
        MapKeys.waitForTurn(0);
        // The repair is a tenth of the maximum in integer division, so a maximum of 130 gives 13.
        assertEquals(hp + hero[22] / 10, hero[8]);
        assertEquals(en + hero[23] / 10, hero[9]);
    }
}
