/**
 * Holds script tables: code rows, quotes, labels, texts and nested rectangle arrays. load keeps
 * references to five of its nine arguments, copies nothing, and discards the four unused ones.
 */
public final class ScriptData {

    public int[][][] rects;
    public short[][] codes;
    public String[] texts;
    public String[] quotes;
    public String[] labels;

    public final void load(short[][] codes, String[] quotes, String[] labels,
                           String[][] unusedA, byte[][] unusedB, byte[][] unusedC,
                           String[] texts, String[] unusedD, int[][][] rects) {
        this.codes = codes;
        this.quotes = quotes;
        this.labels = labels;
        this.texts = texts;
        this.rects = rects;
    }
}
