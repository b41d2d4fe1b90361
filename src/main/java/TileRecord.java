/**
 * Mutable holder for a row, a column, a byte flag and a count.
 */
public final class TileRecord {
    public int row;
    public int col;
    public byte flag;
    public int count;
}
