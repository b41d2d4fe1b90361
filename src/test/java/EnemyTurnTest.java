import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTurnTest {

    /** The defeat banner's colour (fail.bin). */
    static final int FAIL = 0xFF2020;

    @Test
    public void theComputerSideMovesCapturesAndAttacksUntilALossEndsTheBattle() throws Exception {
        Phone.toPlayerTurn();
        BattleCanvas g = Turns.game();
        int[] scout = g.units[1].stats[0];
        int[] repair = g.units[0].stats[1];
        // Enemy 0 advances: first onto the neutral building at (3, 6), which it takes for side 1.
        Turns.endTurn();
        // Each enemy turn is run through with Turns.enemyTurn(6) before the next check.
        Turns.enemyTurn(6);
        assertEquals(2, g.turnCount);
        assertEquals(3, scout[1]);
        assertEquals(6, scout[2]);
        assertEquals(1, g.cellOwners[1]);
        assertEquals(11, g.mapView.getCellValue(3, 6));
        // Then it closes in and attacks the repair unit, which defends; the turn comes back.
        Turns.endTurn();
        Turns.enemyTurn(6);
        // After this turn the repair unit is still at its maximum; the hit lands on the next enemy
        // turn, turn 4.
        assertEquals(repair[22], repair[8]);
        Turns.endTurn();
        Turns.enemyTurn(6);
        assertEquals(4, g.turnCount);
        assertTrue(repair[8] < repair[22]);

        // The vanguard, worn down, is the one it goes for next: it is destroyed, the lose
        // condition holds, the defeat banner shows and fire leads to the main menu.
        g.units[0].stats[0][8] = 1;
        Turns.endTurn();
        Turns.enemyTurn(6);
        Phone.waitForStep(7);
        // -1 in stat 0 marks a destroyed unit.
        assertEquals(-1, g.units[0].stats[0][0]);
        // The banner is looked for only after actionPending is set.
        while (!g.actionPending) {
            Thread.sleep(25);
        }
        assertTrue(Phone.shows(FAIL));
        Phone.press(-5);
        // Fire goes through state 9 to the main menu (state 3).
        Phone.waitFor(9);
        Phone.waitFor(3);
    }
}
