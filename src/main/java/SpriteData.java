import javax.microedition.lcdui.Image;

/**
 * Table holder filled by load; the parameters named unused are dropped.
 */
public final class SpriteData {

    public byte[][] frameBytes;
    public short[][] shortGrid;
    public int[] values;
    public String[] namesD;
    public byte[][] rangeBytes;
    public int[] ids;
    public String[] namesA;
    public String[] namesC;
    public String[] namesB;
    public String[][] namesGrid;
    public Image[] images;
    public int[][] stats;

    public final void load(int[][] stats, int[] ids, byte[][] frameBytes, byte[][] rangeBytes, byte[][] unusedA, String[] namesC, String[] namesA, String[] namesB, String[] unusedB, short[][] shortGrid, Image[] images, int[] values, String[] namesD, String[][] namesGrid, int[][] unusedC) {

        this.namesGrid = namesGrid;
        this.stats = stats;
        this.rangeBytes = rangeBytes;
        this.ids = ids;
        this.frameBytes = frameBytes;
        this.namesC = namesC;
        this.namesA = namesA;
        this.namesB = namesB;
        this.shortGrid = shortGrid;
        this.images = images;
        this.values = values;
        this.namesD = namesD;
    }

    /**
     * Counts the entries in rangeBytes[targetId] that are at most maxLevel, then returns that many
     * leading entries of frameBytes[targetId], or null when none match. Qualifying entries are
     * assumed to come first.
     */
    public final byte[] findBytes(int targetId, int maxLevel) {
        byte count = 0;

        byte i;
        for (i = 0; i <= this.rangeBytes[targetId].length - 1; ++i) {
            if (this.rangeBytes[targetId][i] <= maxLevel) {
                ++count;
            }
        }

        if (count > 0) {
            byte[] result = new byte[count];
            for (i = 0; i <= result.length - 1; ++i) {
                result[i] = this.frameBytes[targetId][i];
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * Copies the first 7 stats of row id; a row with fewer entries throws.
     */
    public final int[] getRow(int id) {
        int[] result = new int[7];
        for (int i = 0; i < result.length; ++i) {
            result[i] = this.stats[id][i];
        }
        return result;
    }
}
