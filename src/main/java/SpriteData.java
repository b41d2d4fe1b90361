/*
 * Holds tables of stats, weapons, names, face paths, images, prices and captions that are handed
 * to load, plus two lookups. findWeapons returns a leading slice of one weapon list, sized by how
 * many levels fall within a limit, and getRow copies the first seven stat values of one row.
 */
import javax.microedition.lcdui.Image;

public final class SpriteData {

    public byte[][] weaponIds;
    public short[][] imageIds;
    public int[] prices;
    public String[] mechInfo;
    public byte[][] weaponLevels;
    public int[] ids;
    public String[] pilotNames;
    public String[] mechNames;
    public String[] facePaths;
    public String[][] pilotCaptions;
    public Image[] images;
    public int[][] stats;

    /**
     * Stores references to twelve of the fifteen arguments; unusedA, unusedB and unusedC are
     * dropped.
     */
    public final void load(int[][] stats, int[] ids, byte[][] weaponIds, byte[][] weaponLevels, byte[][] unusedA, String[] mechNames, String[] pilotNames, String[] facePaths, String[] unusedB, short[][] imageIds, Image[] images, int[] prices, String[] mechInfo, String[][] pilotCaptions, int[][] unusedC) {

        this.pilotCaptions = pilotCaptions;
        this.stats = stats;
        this.weaponLevels = weaponLevels;
        this.ids = ids;
        this.weaponIds = weaponIds;
        this.mechNames = mechNames;
        this.pilotNames = pilotNames;
        this.facePaths = facePaths;
        this.imageIds = imageIds;
        this.images = images;
        this.prices = prices;
        this.mechInfo = mechInfo;
    }

    /**
     * Counts the entries in weaponLevels[targetId] that are at most maxLevel, then returns that many
     * leading entries of weaponIds[targetId], or null when none match. Qualifying entries are
     * assumed to come first.
     */
    public final byte[] findWeapons(int targetId, int maxLevel) {
        // Example: levels {1, 3, 5} with maxLevel 3 give a count of 2, so the result is the first
        // two entries of weaponIds[targetId].
        byte count = 0;

        byte i;
        for (i = 0; i <= this.weaponLevels[targetId].length - 1; ++i) {
            if (this.weaponLevels[targetId][i] <= maxLevel) {
                ++count;
            }
        }

        if (count > 0) {
            byte[] result = new byte[count];
            for (i = 0; i <= result.length - 1; ++i) {
                result[i] = this.weaponIds[targetId][i];
            }
            return result;
        } else {
            return null;
        }
    }

    public final int[] getRow(int id) {
        // Returns a fresh seven-element array, so changes to it leave stats untouched; a row
        // shorter than seven throws ArrayIndexOutOfBoundsException.
        int[] result = new int[7];
        for (int i = 0; i < result.length; ++i) {
            result[i] = this.stats[id][i];
        }
        return result;
    }
}
