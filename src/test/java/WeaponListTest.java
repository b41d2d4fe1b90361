import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The weapon list, a MenuPanel of rows after a header row, four rows a group. */
public class WeaponListTest {

    /** The row that fire picks after pressing up (-1) or down (-2) on a list of rows - 1 weapons. */
    static int pick(int rows, int downs, int ups) {
        // Row 0 is the header and stays empty; each weapon row gets "1" in column 6.
        String[][] list = new String[rows][7];
        for (int i = 1; i < rows; i++) {
            list[i][6] = "1";
        }
        MenuPanel menu = new MenuPanel();
        menu.setRows(list);
        for (int i = 0; i < downs + ups; i++) {
            menu.onKey(i < downs ? -2 : -1);
        }
        return menu.onKey(-5);
    }

    @Test
    public void downAndUpReachEveryRowOfEveryGroup() {
        // From the first weapon, eight downs cross two groups of four to row 9.
        assertEquals(9, pick(10, 8, 0));
        assertEquals(8, pick(9, 7, 0));
        // up from the top of a middle group to the row above; from the first row to the last
        assertEquals(4, pick(13, 4, 1));
        // Up from the first weapon wraps to the last row, 12.
        assertEquals(12, pick(13, 0, 1));
    }
}
