/*
 * Tests BattleData against the packaged resources. load returns the rows of the sections whose
 * names match the given labels. A stage that cannot be loaded throws IllegalArgumentException
 * naming its path and leaves the arrays of the stage loaded before it in place.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

public class BattleDataTest {

    static BattleData data;

    /**
     * Runs once, so both tests share one BattleData and whatever stage it last loaded.
     */
    @BeforeClass
    public static void behindTheCheck() throws InterruptedException {
        Phone.start();
        data = new BattleData(ResourceLoader.instance);
    }

    @Test
    public void triggerActionsAreTheRowsOfTheSectionsOfTheGivenLabels() {
        int[][] rows = data.load("/10090000.bin", 0, new int[] {102, 100}, "[", "]");
        assertArrayEquals(new int[][] {{2, 1, 0}, {3, 1, 0}, {15, 0, 0}, {13, 0, 0}}, rows);
        assertArrayEquals(new int[][] {{15, 0, 0}, {13, 0, 0}}, data.load("/10090000.bin", 1, new int[] {102, 100}, "[", "]"));
        // A label matches a whole section name only; a trigger row with no labels loads nothing.
        assertEquals(0, data.load("/10090000.bin", 0, new int[] {10}, "[", "]").length);
        assertEquals(0, data.load("/10090000.bin", 0, null, "[", "]").length);
    }

    @Test
    public void aStageThatIsNotThereLeavesTheLastStageInPlace() {
        data.loadStage(1);
        byte[] sides = data.sideControl;
        try {
            // Stage 2 must be absent; reaching fail() means no exception was thrown.
            data.loadStage(2);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("/data/stage2.bin", e.getMessage());
        }
        // assertSame checks that the very same array remains, not just equal contents.
        assertSame(sides, data.sideControl);
        data.loadChapterInfo(0);
        assertEquals("第二章", data.chapterLabels[0]);
        // Stage 1 has no dialogue 1 (stage 0 has): the caller keeps its arrays.
        assertEquals(-1, data.loadDialogue(1));
        assertEquals(0, data.loadDialogue(0));
    }
}
