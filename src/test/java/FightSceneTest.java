import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightSceneTest {

    /**
     * Battle animation on: the same attack plays as a BattleScene, drawn from the /anim files,
     * then its damage, counter and experience are applied on the map.
     */
    @Test
    public void aFightSceneEndsWithItsResultsOnTheMap() throws Exception {
        Fight.begin(true);
        BattleCanvas g = MapKeys.game();
        int[] kai = Fight.unit(0, 0), enemy = Fight.unit(1, 0);
        Fight.select(6, 1);
        Fight.moveKai(2);
        Fight.attack();
        Phone.waitFor(16);
        // Kai's mech is drawn by SpriteAnimator from /anim/0.ani and its image /anim/0.bin.
        assertTrue(Phone.shows(0x3070E0));
        String seen = Fight.end();
        assertTrue(seen, seen.startsWith(",16,35,") && seen.endsWith(",14,"));
        // The enemy started with 90 HP.
        int hit = 90 - enemy[8];
        assertTrue(hit >= 41 && hit <= 71);
        // Kai stays at 130 if the counter failed, or has lost 10 to 28 (102 to 120).
        assertTrue(kai[8] == 130 || kai[8] >= 102 && kai[8] <= 120);
        // The shot leaves Kai at 65 EN.
        assertEquals(65, kai[9]);
        assertEquals(1, kai[5]);
        assertEquals(3, kai[16]);
        // The enemy, still alive, keeps (3, 4); Kai, slot 0, stands at (3, 3).
        assertEquals(1, g.mapView.getCellType(3, 4));
        assertEquals(0, g.mapView.getCellLow(3, 4));
        assertEquals(0, g.mapView.getCellLow(3, 3));
    }
}
