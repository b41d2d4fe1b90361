import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightRulesTest {

    /**
     * With the battle animation off: a weapon with no stat requirement, a weapon the pilot's level
     * has not unlocked, the repair arm, targets out of range, a miss, a weapon of one damage
     * value, the digit-code game and a kill that gains a level.
     */
    @Test
    public void locksRangeMissKillAndLevelUp() throws Exception {
        Fight.begin(false);
        BattleCanvas g = MapKeys.game();
        int[] kai = Fight.unit(0, 0), mia = Fight.unit(0, 1), enemy = Fight.unit(1, 0);

        // A weapon with no stat requirement (column 9 and its cost -1) still lets Mia's menu open.
        short[] arm = g.input.codes[2];
        // -1 in columns 9 and 10 removes the requirement. They are set to 9 and 10 again once the
        // menu has opened.
        arm[9] = arm[10] = -1;
        Fight.select(6, 2);
        arm[9] = 9;
        arm[10] = 10;
        // This backs out to the map with at most 100 keys: fire closes a hint (state 34), and -7
        // steps back from anything else.
        for (int i = 0; i < 100 && Screen.state != 14; i++) {
            MapKeys.ready();
            Phone.press(Screen.state == 34 ? -5 : -7);
        }
        // Her machine gun unlocks at pilot level 2: it shows as ???? and cannot be taken.
        kai[8] = 60;
        Fight.select(6, 2);
        MapKeys.command(2);
        Phone.waitFor(43);
        assertEquals("????", ((String[][]) Fight.get("weaponRows"))[2][0]);
        // Down to the locked row and fire: the state stays 43, so nothing was picked.
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(43, Screen.state);
        // Her repair arm (kind 6) mends Kai, next to her, by 30 to 59 HP.
        Phone.press(-2);
        Phone.press(-5);
        Phone.waitFor(49);
        Phone.press(-5);
        Phone.waitFor(14);
        assertTrue(kai[8] >= 90 && kai[8] <= 119);
        assertEquals(3, mia[16]);

        // From (6,1) no enemy is in reach of Kai's weapons (range 1-2 and 1-3): no attack command.
        Fight.select(6, 1);
        byte[] commands = (byte[]) Fight.get("commandIds");
        assertEquals(3, commands[0]);
        assertEquals(1, commands[1]);
        // At (3,2) the beam gun reaches only the enemy at (3,4); the one at (2,6) is out of range.
        Fight.moveKai(1);
        assertEquals(2, ((byte[]) Fight.get("commandIds"))[0]);
        byte[][] targets = (byte[][]) Fight.get("enemyTargets");
        assertEquals(2, targets[0].length);

        // Hit 0 less 1000: out of the enemy's counter range it evades, and the roll (at least 20%) misses.
        kai[12] = -1000;
        // A miss chance of at least 20% can still fail to come up, so this retries up to 10 times.
        // Enemy HP, experience and the acted flag are reset between tries.
        for (int i = 0; i < 10; i++) {
            Fight.attack();
            Fight.end();
            if (enemy[8] == 90) {
                break;
            }
            enemy[8] = 90;
            kai[5] = 0;
            kai[16] = 2;
            Fight.select(3, 2);
        }
        assertEquals(90, enemy[8]);
        assertEquals(3, g.battleEngine.mode);
        assertEquals(0, kai[5]);
        assertEquals(3, kai[16]);

        // A weapon whose least and most are the same: the beam gun at 250, a sure hit, which the
        // enemy out of reach defends: an eighth of it, 14.
        short[] beam = g.input.codes[0];
        // Damage runs from -codes[2] to -codes[3]; with both at -250 it is exactly 250, and the
        // enemy loses 14 (90 to 76).
        beam[2] = beam[3] = -250;
        kai[12] = 1000;
        kai[16] = 2;
        Fight.select(3, 2);
        Fight.attack();
        Fight.end();
        assertEquals(76, enemy[8]);
        // The beam gun is set back to -300..-200 and the hit rate to a sure miss.
        beam[2] = -300;
        beam[3] = -200;
        kai[12] = -1000;
        enemy[8] = 90;

        // The code cannon (row 2) first asks for four digits (state 48); a wrong one, here 7, ends
        // the game at once and the weak shot (21 to 29) still fires; its cost, 20 EN, is paid.
        kai[16] = 2;
        Fight.select(3, 2);
        MapKeys.command(2);
        Phone.waitFor(43);
        Phone.press(-2);
        Phone.press(-5);
        Phone.waitFor(32);
        Phone.press(-5);
        for (int i = 0; i < 100 && Fight.get("codeDigits") == null; i++) {
            Thread.sleep(10);
        }
        // 55 is the 7 key. If the first digit really is 7, one 7 is entered and the test waits for
        // digitIndex to move, so the next 7 falls on the second digit.
        if (((byte[]) Fight.get("codeDigits"))[0] == 7) {
            Phone.press(55);
            for (int i = 0; i < 100 && ((Byte) Fight.get("digitIndex")).byteValue() == 0; i++) {
                Thread.sleep(10);
            }
        }
        Phone.press(55);
        assertEquals(17, Screen.state);
        Fight.end();
        // The weak shot of 21 to 29 takes 90 HP down to 61 to 69.
        assertTrue(enemy[8] >= 61 && enemy[8] <= 69);
        // 20 EN paid leaves 45.
        assertEquals(45, kai[9]);

        // A sure hit on an enemy with 1 HP: it explodes and leaves the map; the kill gives Kai
        // 2 * 90 / 50 experience, past 500 to level 2 with its new maximum HP.
        kai[12] = 1000;
        // The kill gives 2 × (90 / 50) = 2 in integer division. 499 + 2 = 501 passes 500 and
        // leaves 1 at level 2.
        kai[5] = 499;
        kai[16] = 2;
        enemy[8] = 1;
        Fight.select(3, 2);
        Fight.attack();
        String seen = Fight.end();
        // The states seen start with 17, 45 and 37.
        assertTrue(seen, seen.startsWith(",17,45,37,"));
        assertEquals(-1, enemy[0]);
        assertEquals(31, g.mapView.getCellLow(3, 4));
        // Side 1 has lost one unit.
        assertEquals(1, ((int[]) Fight.get("lossCounts"))[1]);
        assertEquals(2, kai[6]);
        assertEquals(1, kai[5]);
        assertEquals(140, kai[22]);
    }
}
