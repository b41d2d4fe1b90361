/*
 * Drives the stage's trigger checks and script steps directly on a running stage 0 battle, calling
 * the private checkTriggers and stepScene through reflection. Each test installs its own event,
 * win and lose lists, sets units, turns and counters by hand, checks one kind and asserts whether
 * a trigger fired and what action queue it left. All tests share one game set up once, so each
 * puts back what it changed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each trigger kind fires on its condition and not before, and a fired trigger never again. */
public class TriggerRulesTest {

    static final int MIN = Integer.MIN_VALUE;
    static final int[][] NONE = new int[0][];
    /**
     * Shared by every test: the game is built once, so each test restores the units, turn and side
     * it changes.
     */
    static BattleCanvas g;
    static Method check, step;

    @BeforeClass
    public static void stageZeroOnTheMap() throws Exception {
        Phone.toPlayerTurn();
        g = Turns.game();
        // A state the game's thread does nothing in, so the tests alone move the game.
        Screen.state = 10;
        // Both methods are private and take no arguments; setAccessible lets the tests call them
        // outside the game's loop.
        check = BattleCanvas.class.getDeclaredMethod("checkTriggers", new Class[0]);
        check.setAccessible(true);
        step = BattleCanvas.class.getDeclaredMethod("stepScene", new Class[0]);
        step.setAccessible(true);
    }

    /** The event, win and lose lists, none fired. */
    static void lists(int[][] events, int[][] win, int[][] lose) {
        g.eventTriggers = events;
        // Fresh fired flags, one per row, so every trigger can fire again in each test.
        g.eventFired = new boolean[events.length];
        g.winTriggers = win;
        g.winFired = new boolean[win.length];
        g.loseTriggers = lose;
        g.loseFired = new boolean[lose.length];
    }

    /** Checks the triggers of a kind; when one fires, its actions are the action queue. */
    static boolean fires(int kind) throws Exception {
        // Cleared first, so after a fire the assertions see only the queue this call left.
        g.actionQueue = null;
        // checkTriggers takes no arguments; the kind to check reaches it through Screen.stateId.
        Screen.stateId = kind;
        return ((Boolean) check.invoke(g, new Object[0])).booleanValue();
    }

    /**
     * Field.set unwraps the Byte and Boolean values given here into the private primitive fields.
     */
    static void set(String name, Object value) throws Exception {
        Field f = BattleCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(g, value);
    }

    @Test
    public void stageZerosUnitsDownFireTheEventThenTheWinAndTheLoss() throws Exception {
        lists(new int[][] {{7, 2, 1, 0, MIN, 102}}, new int[][] {{7, 0, 1, MIN, 100}}, new int[][] {{7, 1, 0, 0, MIN, 101}});
        int[][] enemies = g.units[1].stats;
        int[] vanguard = g.units[0].stats[0];
        assertFalse(fires(7));
        enemies[1][0] = -1;
        // Only enemy 1 down: neither the event for enemy 0 nor the win for the whole side holds.
        assertFalse(fires(7));
        enemies[0][0] = -1;
        // Enemy 0 down too: event and win both hold, but only the event fires, its actions queued.
        assertTrue(fires(7));
        assertArrayEquals(new int[][] {{2, 1, 0}, {3, 1, 0}}, g.actionQueue);
        // The next check fires the win, now that the event is spent.
        assertTrue(fires(7));
        assertArrayEquals(new int[][] {{15, 0, 0}, {13, 0, 0}}, g.actionQueue);
        // Both fired rows stay quiet, and the loss does not hold yet.
        assertFalse(fires(7));
        int sprite = vanguard[0];
        vanguard[0] = -1;
        assertTrue(fires(7));
        assertArrayEquals(new int[][] {{7, 0, 0}}, g.actionQueue);
        assertFalse(fires(7));
        // Back on the map for later tests; any value but -1 counts as present.
        vanguard[0] = sprite;
        enemies[0][0] = enemies[1][0] = 1;
    }

    @Test
    public void lossesFireOnTheLosingSidesTurnOnceTheyAddUp() throws Exception {
        lists(new int[][] {{6, 1, 2, MIN, 102}}, NONE, NONE);
        int[] lost = new int[4];
        set("lossCounts", lost);
        lost[1] = 1;
        g.currentSide = 1;
        // One loss on side 1's turn is short of the two the row asks for.
        assertFalse(fires(6));
        lost[1] = 2;
        g.currentSide = 0;
        // Two losses, but it is side 0's turn, so nothing fires.
        assertFalse(fires(6));
        g.currentSide = 1;
        assertTrue(fires(6));
        assertFalse(fires(6));
        g.currentSide = 0;
    }

    @Test
    public void anAttackOnAUnitByAnyUnitOfASideFiresFromTheWinList() throws Exception {
        lists(NONE, new int[][] {{8, 0, -1, 1, 0, 1, MIN, 100}}, NONE);
        g.currentSide = 0;
        g.attackerIndex = 1;
        set("targetSide", new Byte((byte) 1));
        set("targetUnit", new Byte((byte) 1));
        // Attacker 1 of side 0 counts, but unit 1 of side 1 is not the listed target.
        assertFalse(fires(8));
        set("targetUnit", new Byte((byte) 0));
        assertTrue(fires(8));
        assertFalse(fires(8));
    }

    @Test
    public void holdingOutFiresOnceTheTurnsAreUpWhateverRowOfTheListItIs() throws Exception {
        lists(NONE, new int[][] {{7, 0, 1, MIN, 100}, {9, 1, 0, 2, 0, MIN, 100}}, NONE);
        set("turnLimitPending", Boolean.TRUE);
        g.turnCount = 1;
        // Turns 1 and 2 are within the limit; turn 3 passes it and fires the second row, though
        // the first row's kind is 7.
        assertFalse(fires(9));
        g.turnCount = 2;
        assertFalse(fires(9));
        g.turnCount = 3;
        assertTrue(fires(9));
        assertArrayEquals(new int[][] {{15, 0, 0}, {13, 0, 0}}, g.actionQueue);
        assertFalse(fires(9));
        // Back to the turn the other tests start from.
        g.turnCount = 1;
    }

    @Test
    public void aListedUnitOnAListedCellOrEveryListedCellFires() throws Exception {
        lists(new int[][] {{11, 2, 0, 0, 1, -1, 4, 4, 5, 5, MIN, 102}}, NONE, NONE);
        int[] vanguard = g.units[0].stats[0];
        int row = vanguard[1], col = vanguard[2];
        // The vanguard off the listed cells does not fire; moved onto (5, 5) it does.
        assertFalse(fires(11));
        vanguard[1] = 5;
        vanguard[2] = 5;
        assertTrue(fires(11));
        assertFalse(fires(11));
        // Mode 1: every listed unit on every listed cell.
        lists(new int[][] {{11, 1, 0, 0, -1, 4, 5, MIN, 102}}, NONE, NONE);
        // Mode 1 wants its one listed cell, so (5, 5) is no longer enough; (4, 5) fires.
        assertFalse(fires(11));
        vanguard[1] = 4;
        assertTrue(fires(11));
        vanguard[1] = row;
        vanguard[2] = col;
    }

    @Test
    public void aStatUnderAShareOfItsMaximumFires() throws Exception {
        lists(NONE, NONE, new int[][] {{12, 1, 0, -1, 1, -50, 8, MIN, 101}});
        int[] enemy = g.units[1].stats[0];
        int hp = enemy[8];
        assertFalse(fires(12));
        // Exactly half the maximum in stat 22 does not fire; one below does, e.g. 20 and 19 of 40.
        enemy[8] = enemy[22] / 2;
        assertFalse(fires(12));
        enemy[8]--;
        assertTrue(fires(12));
        assertFalse(fires(12));
        enemy[8] = hp;
    }

    @Test
    public void aSideDownToItsListedUnitsFiresOnlyWhenNoOtherIsLeft() throws Exception {
        lists(new int[][] {{7, 4, 1, 0, MIN, 102}}, NONE, NONE);
        int[][] enemies = g.units[1].stats;
        assertFalse(fires(7));
        int sprite = enemies[1][0];
        enemies[1][0] = -1;
        // With enemy 1 gone, side 1 holds only its listed unit 0, and the event fires.
        assertTrue(fires(7));
        enemies[1][0] = sprite;
    }

    @Test
    public void withinTheTurnsALossNeedsEveryListedUnitOrTheWholeSideDown() throws Exception {
        int[][] enemies = g.units[1].stats;
        int first = enemies[0][0], second = enemies[1][0], next = Screen.nextState;
        g.turnCount = 1;
        // Mode 2 lists units 0 and 1 of side 1, mode 3 the whole side; either way one enemy down
        // is not enough.
        for (int mode = 2; mode <= 3; mode++) {
            lists(NONE, new int[][] {mode == 2 ? new int[] {9, 2, 1, 3, 0, 1, MIN, 100} : new int[] {9, 3, 1, 3, MIN, 100}}, NONE);
            set("turnLimitPending", Boolean.TRUE);
            assertFalse(fires(9));
            enemies[0][0] = -1;
            assertFalse(fires(9));
            enemies[1][0] = -1;
            assertTrue(fires(9));
            // The loss sets the next state to 7.
            assertEquals(7, Screen.nextState);
            enemies[0][0] = first;
            enemies[1][0] = second;
            // Restores both enemies and the next state for the next mode.
            Screen.nextState = next;
        }
    }

    /** Runs the queued action as the stage script does, until it has ended. */
    static void run(int[] action) throws Exception {
        g.actionQueue = new int[][] {action};
        g.actionCount = 1;
        // The opcode goes into Screen.subState, where stepScene reads it.
        Screen.subState = (byte) action[0];
        // Each call runs one step and returns true once the action has ended; more than 100 steps
        // fails the test.
        for (int i = 0; !((Boolean) step.invoke(g, new Object[0])).booleanValue(); i++) {
            assertTrue(i < 100);
        }
    }

    @Test
    public void actionsHandASideToThePlayerAndBlowUpACell() throws Exception {
        run(new int[] {18, 1, 1});
        // Action 18 hands side 1 to the player, setting its control value to 1; 2 is put back
        // afterwards.
        assertEquals(1, g.sideControl[1]);
        g.sideControl[1] = 2;
        run(new int[] {5, 0, 0, 1, 0, 4, 4, 0, 0, 0});
        // Once the cell has blown up, the action leaves no step list behind.
        assertNull(Turns.field("actionSteps"));
    }
}
