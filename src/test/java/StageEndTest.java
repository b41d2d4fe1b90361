import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageEndTest {

    /** The victory banner's colour (complete.bin). */
    static final int COMPLETE = 0x2060FF;

    static void victory(BattleCanvas g) throws InterruptedException {
        Phone.waitForStep(15);
        // The banner is read only after the game marks its action pending.
        while (!g.actionPending) {
            Thread.sleep(25);
        }
        assertTrue(Phone.shows(COMPLETE));
        Phone.press(-5);
    }

    @Test
    public void anEventRunsOnceTheWinLeadsToStageOneAndTheLastWinToTheCreditsAndTheMenu() throws Exception {
        Phone.toPlayerTurn();
        BattleCanvas g = Turns.game();
        // With the enemies beaten, stage 0's event (enemy 0 down) runs first, at the end of the
        // computer side's turn: a dialogue, then two reinforcements, which then take their turn.
        Turns.beat(1);
        Turns.endTurn();
        // Command id 6 is picked whenever the computer attacks one of the player's units.
        Turns.enemyTurn(6);
        Phone.waitForStep(2);
        assertEquals("增援部队到达，包围他们！", g.dialog.lines[0]);
        Phone.press(-5);
        // Two fires read through the reinforcements' dialogue, then opcode 3 brings them.
        Phone.press(-5);
        Phone.waitForStep(3);
        Turns.enemyTurn(6);
        assertEquals(2, Turns.count(1));
        // Beaten again: the spent event stays quiet and the win condition holds.
        Turns.beat(1);
        Turns.endTurn();
        Turns.enemyTurn(6);
        victory(g);
        Phone.waitFor(9);
        Phone.waitForStep(0);
        assertEquals(1, Screen.stage);
        Turns.story();
        assertEquals("胜利条件：击破全部敌军", g.winText);

        // Stage 1: each of the three enemies first tries its side's factory; the funds (2000)
        // buy two units at 800.
        Turns.endTurn();
        Turns.enemyTurn(6);
        // 2000 - 2 * 800 = 400 left; 3 enemies + 2 bought = 5 units.
        assertEquals(400, g.funds[1]);
        assertEquals(5, Turns.count(1));
        // The last stage won: the credits roll, then the main menu.
        Turns.beat(1);
        Turns.endTurn();
        Turns.enemyTurn(6);
        victory(g);
        Phone.waitForStep(14);
        // The credits take a while; poll up to 800 times, then check the menu has come.
        for (int i = 0; i < 800 && Screen.state != 3; i++) {
            Thread.sleep(25);
        }
        assertEquals(3, Screen.state);
        // A new game after it counts its units afresh for the 15-unit cap.
        Phone.newGame();
        Phone.story();
        // The same counts as a first new game; nothing carries over from the credits.
        assertArrayEquals(new byte[] {1, 2, 0, 0}, g.unitCounts);
    }
}
