import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightTest {

    /**
     * Battle animation off: Kai moves next to the enemy and fires his beam gun; the fight plays on
     * the map (BattleSequence) and its damage, counter, experience and grey "acted" unit stay.
     */
    @Test
    public void aFightOnTheMapLeavesItsResultsOnTheMap() throws Exception {
        Fight.begin(false);
        BattleCanvas g = MapKeys.game();
        int[] kai = Fight.unit(0, 0), enemy = Fight.unit(1, 0);
        Fight.select(6, 1);
        Fight.moveKai(2);
        Fight.attack();
        String seen = Fight.end();
        assertTrue(seen, seen.startsWith(",17,") && seen.endsWith(",14,"));
        assertNull(g.battleScene);
        BattleSequence fight = g.battleEngine;
        // The beam gun (-300..-200) against defence 4 on open ground: 41 to 71 damage.
        int hit = fight.damages[0];
        assertTrue(hit >= 41 && hit <= 71);
        assertEquals(90 - hit, enemy[8]);
        // The enemy survives and strikes back with its machine gun (10 to 28) unless its roll fails (mode 5).
        int back = fight.mode == 4 ? fight.damages[1] : 0;
        assertTrue(fight.mode == 5 || back >= 10 && back <= 28);
        // Kai started the fight with 130 HP.
        assertEquals(130 - back, kai[8]);
        // The shot leaves Kai at 65 EN.
        assertEquals(65, kai[9]);
        // Experience: the enemy's maximum HP 90 / 50; Kai has acted.
        assertEquals(1, kai[5]);
        // Integer division 90 / 50 = 1 experience, and stat 16 at 3 means Kai has acted.
        assertEquals(3, kai[16]);
        assertEquals(1, g.mapView.getCellType(3, 4));
        assertEquals(0, g.mapView.getCellLow(3, 4));
        assertEquals(0, g.mapView.getCellLow(3, 3));
    }
}
