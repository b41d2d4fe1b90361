import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Loads the stages, units, weapons, scripts and texts from text resources read with
 * ResourceLoader.loadString. A file is a list of sections: a line "[name]" starts one, and the
 * lines up to the next line starting with "[" are its rows; blank lines and lines starting with
 * # are skipped. An int row holds numbers split by spaces or commas (MIN and MAX stand for the
 * int limits); a text row is the whole line. Image paths in the data go to loadImage as written.
 * Every load builds fresh arrays, because the canvas takes them over and nulls the fields here.
 *
 * /data/common.bin: [imageIds] [effectData]; [statBytes] [statShorts] [statBytes2]
 * [statShorts2]; [layoutA] [layoutB] (byte rows) [layoutC] (bytes), which Level keeps unread.
 * /data/sprites.bin, a row per sprite type: [stats] [weapons] [unlock] [mech] [info] [images]
 * [price]; a row per pilot kind: [pilot] [face] (portrait path) [captions] (5 words); [ids] and
 * [icons] (5 image paths).
 * /data/weapons.bin: [codes] (30 ints per weapon) [label] [text], [quote], [rects k].
 * /data/stageN.bin: [size] rows cols; [tiles] a path per tile number from 1; [map] tile numbers;
 * [terrain] 9 ints per tile; [force] 4 x 4; [sides] "control present colour music" per side;
 * [music]; [fx] 6 x 2; [cells] "row col owner value"; [buy] "side sprite.."; [units] "side slot"
 * and an appear row; [script]; [events]. By id k: [win k] and [lose k] (a text row, then the
 * trigger rows); [events k]; [text k] (rows joined by ^); [chapter k] and [dialogue k] ("face
 * text" rows; a face indexes [cast], whose rows are "path side slot"); [appear k] ("side" and the
 * 23 appear ints); [update k].
 */
public final class BattleData {

    /** Where an appear row's ints go in unit columns 30 to 44. */
    private static final byte[] AI = {11, 16, 15, 8, 9, 10, 12, 13, 14, 17, 18, 19, 20, 21, 22};
    private static final String COMMON = "/data/common.bin";

    public int[][][] grid;
    public int total;
    public int unitCount;
    public int stageMusicId;
    public byte[] sideControl;
    public int[] sidePresent;
    public int[] sideColors;
    public int[] sideMusic;
    public byte[][] fxTable;
    public byte[][] cellPositions;
    public byte[] cellOwners;
    public byte[] cellValues;
    public int[][] buyLists;
    public int[][] actionTable;
    public int[][] actions;
    public Object mapExtra;
    public int[][] eventTriggers;
    public int[] mapSize;
    public Image[] tileset;
    public byte[] mapTiles;
    public short[][] terrainTable;
    public byte[][] frameData;
    public int[] imageIds;
    public int[] effectData;
    public byte[] statBytes;
    public short[] statShorts;
    public byte[] statBytes2;
    public short[] statShorts2;
    public byte[][] layoutA;
    public byte[][] layoutB;
    public byte[] layoutC;
    public String dialogText;
    public Image[] chapterImages;
    public String[] chapterLabels;
    public int[] chapterValues;
    public Image[] dialogueImages;
    public int[] dialogueSpeakers;
    public String[] dialogueLines;
    public int[][] dialogueFocus;
    public int[][] winTriggers;
    public String winText;
    public int[][] loseTriggers;
    public String loseText;
    public int[][] unitUpdates;
    public int[] appearSides;
    public int[][][] appearUnits;

    private final ResourceLoader loader;
    /** The file of the stage loaded last, read again by the loads that take an id. */
    private String stage;

    public BattleData(ResourceLoader loader) {
        this.loader = loader;
    }

    /**
     * Reads stage n: sides, buildings, script, events and the map. A stage with no file throws
     * IllegalArgumentException before any field changes, so the caller never runs on a half-set
     * or earlier stage.
     */
    public final void loadStage(int n) {
        // The file is read before stage is set, so a missing stage throws here and leaves every
        // field as it was.
        String s = this.file("/data/stage" + n + ".bin");
        this.stage = s;
        int[][] t = tab(s, "sides");
        // One [sides] row per side, so total and unitCount both count the sides.
        this.total = this.unitCount = t.length;
        // The cast keeps the low 8 bits only, so a control value above 127 comes out negative.
        this.sideControl = bytes(col(t, 0));
        this.sidePresent = col(t, 1);
        this.sideColors = col(t, 2);
        this.sideMusic = col(t, 3);
        // A stage with no number under [music] throws ArrayIndexOutOfBoundsException here, after
        // the side fields are already set.
        this.stageMusicId = row(s, "music")[0];
        this.fxTable = bytes(tab(s, "fx"));
        t = tab(s, "cells");
        // Whole "row col owner value" rows are kept, so [i][0] is the row and [i][1] the column;
        // owner and value are also split out below.
        this.cellPositions = bytes(t);
        this.cellOwners = bytes(col(t, 2));
        this.cellValues = bytes(col(t, 3));
        // Every side starts with an empty list. A [buy] row whose side is total or more throws,
        // and a second row for the same side replaces the first.
        this.buyLists = new int[this.total][0];
        t = tab(s, "buy");
        for (int i = 0; i < t.length; i++) {
            this.buyLists[t[i][0]] = sub(t[i], 1);
        }
        this.actionTable = tab(s, "script");
        this.eventTriggers = tab(s, "events");
        this.mapSize = row(s, "size");
        this.tileset = this.images(sec(s, "tiles"));
        this.mapTiles = bytes(row(s, "map"));
        this.terrainTable = shorts(tab(s, "terrain"));
        this.frameData = bytes(tab(s, "force"));
    }

    /**
     * Loads stage n as loadStage does and, unless restoring a save (whose units come from the
     * save), fills grid (side, slot, 47 unit columns) from [units]: every other row gets -1 in
     * columns 0 and 45, and columns 8-14 and 22-28 come from the sprite's base stats at the
     * row's level. The side table stays the caller's (control is not read).
     */
    public final void load(int n, int[][][] grid, StatCalc combat, SpriteData sprites, byte[] control, boolean restore) {
        this.loadStage(n);
        if (restore) {
            return;
        }
        // A null grid becomes 4 sides of 30 slots. A given grid keeps its outer arrays, but every
        // slot row is replaced by a fresh one.
        if (grid == null) {
            grid = new int[4][30][47];
        }
        for (int s = 0; s < grid.length; s++) {
            for (int j = 0; j < grid[s].length; j++) {
                int[] r = grid[s][j] = new int[47];
                r[0] = r[45] = -1;
            }
        }
        // The first tile image fixes the pixel step: its height for rows and its width for
        // columns. A stage with no tiles, or whose first tile failed to load, throws here.
        int w = this.tileset[0].getWidth();
        int h = this.tileset[0].getHeight();
        // A [units] row is side, slot, then the 23 appear ints (a[2] to a[24]): sprite, value,
        // row, col, three ints with the level at a[7], then a[9] and so on. A shorter row throws
        // at the AI copy.
        int[][] t = tab(this.stage, "units");
        for (int i = 0; i < t.length; i++) {
            int[] a = t[i];
            // Side and slot must lie inside grid, or the row throws.
            int[] r = grid[a[0]][a[1]];
            int[] b = sprites.getRow(a[2]);
            r[0] = a[2];
            r[45] = r[46] = a[3];
            // Board row and column go to 1 and 2, and pixel y and x to 3 and 4; for example row 2
            // with 16-pixel-high tiles gives y 32.
            r[3] = (r[1] = a[4]) * h;
            r[4] = (r[2] = a[5]) * w;
            r[5] = a[6];
            r[6] = a[7];
            r[7] = a[8];
            // Stats 0 to 5 are scaled by lookupValue from the base stat and the level a[7]; stat 6
            // is copied as is. Columns 8-14 and 22-28 start equal.
            for (int k = 0; k < 7; k++) {
                r[8 + k] = r[22 + k] = k < 6 ? combat.lookupValue(b[k], a[7], k) : b[6];
            }
            r[15] = r[29] = a[9];
            r[16] = 2;
            // Example: AI[0] is 11, so column 30 takes a[13].
            for (int k = 0; k < AI.length; k++) {
                r[30 + k] = a[2 + AI[k]];
            }
        }
        this.grid = grid;
    }

    /** The 3 soft-key image ids and the 5 appear-effect frame ids. */
    public final void loadImageIds() {
        String s = this.file(COMMON);
        this.imageIds = row(s, "imageIds");
        this.effectData = row(s, "effectData");
    }

    public final void loadStats(Object a, Object b, Object c, Object d) {
        String s = this.file(COMMON);
        this.statBytes = bytes(row(s, "statBytes"));
        this.statShorts = shorts(row(s, "statShorts"));
        this.statBytes2 = bytes(row(s, "statBytes2"));
        this.statShorts2 = shorts(row(s, "statShorts2"));
    }

    /** The tables handed to Level; a missing section gives an empty table. */
    public final void loadLayouts(Object a, Object b, Object c) {
        String s = this.file(COMMON);
        this.layoutA = bytes(tab(s, "layoutA"));
        this.layoutB = bytes(tab(s, "layoutB"));
        this.layoutC = bytes(row(s, "layoutC"));
    }

    public final void loadSprites(SpriteData data) {
        String s = this.file("/data/sprites.bin");
        // Each pilot's caption row is split into its words.
        String[] c = sec(s, "captions");
        String[][] words = new String[c.length][];
        for (int i = 0; i < c.length; i++) {
            words[i] = split(c[i]);
        }
        data.load(tab(s, "stats"), row(s, "ids"), bytes(tab(s, "weapons")), bytes(tab(s, "unlock")), null,
                sec(s, "mech"), sec(s, "pilot"), sec(s, "face"), null, shorts(tab(s, "images")),
                this.images(sec(s, "icons")), row(s, "price"), sec(s, "info"), words, null);
    }

    public final void loadScripts(ScriptData data, Object unused) {
        String s = this.file("/data/weapons.bin");
        Vector v = new Vector();
        // Reads [rects 0], [rects 1] and so on, stopping at the first missing or empty one; with
        // 0, 1 and 3 present only two are kept.
        for (int[][] t; (t = tab(s, "rects " + v.size())).length > 0; ) {
            v.addElement(t);
        }
        int[][][] rects = new int[v.size()][][];
        v.copyInto(rects);
        data.load(shorts(tab(s, "codes")), sec(s, "quote"), sec(s, "label"), null, null, null, sec(s, "text"), null, rects);
    }

    public final void loadDialogText(int id) {
        String[] r = sec(this.stage, "text " + id);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < r.length; i++) {
            // Rows are joined with ^, so "Hi" and "Go" give "Hi^Go"; a missing section gives "".
            b.append(i > 0 ? "^" : "").append(r[i]);
        }
        this.dialogText = b.toString();
    }

    public final void loadChapterInfo(int id) {
        String[] r = sec(this.stage, "chapter " + id);
        this.chapterValues = new int[r.length];
        this.chapterLabels = lead(r, this.chapterValues);
        // The cast portraits are loaded again on every call.
        this.chapterImages = this.images(sec(this.stage, "cast"));
    }

    /** Returns 0 once dialogue id is loaded, -1 when the stage has no such dialogue. */
    public final int loadDialogue(int id) {
        String[] r = sec(this.stage, "dialogue " + id);
        // The previous dialogue fields stay as they were.
        if (r.length == 0) {
            return -1;
        }
        this.dialogueSpeakers = new int[r.length];
        this.dialogueLines = lead(r, this.dialogueSpeakers);
        r = sec(this.stage, "cast");
        this.dialogueImages = this.images(r);
        this.dialogueFocus = new int[r.length][];
        for (int i = 0; i < r.length; i++) {
            // Skips the portrait path and keeps the "side slot" ints of each cast row.
            this.dialogueFocus[i] = nums(split(r[i]), 1);
        }
        return 0;
    }

    /** Type 0: win set id and its text, 1: lose set and text, 2: event set; args are not read. */
    public final void loadScene(int type, int id, int[] args) {
        // A type outside 0 to 2 throws here.
        String[] r = sec(this.stage, split("win lose events")[type] + " " + id);
        // Win and lose sections start with a text row, which is not parsed. A missing win or lose
        // section throws in ints (an int[-1]) before any field changes.
        int[][] t = ints(r, type < 2 ? 1 : 0);
        if (type == 0) {
            this.winTriggers = t;
            this.winText = r[0];
        } else if (type == 1) {
            this.loseTriggers = t;
            this.loseText = r[0];
        } else {
            // This replaces the [events] table loaded with the stage.
            this.eventTriggers = t;
        }
    }

    public final void loadFrameUpdates(int id) {
        this.unitUpdates = tab(this.stage, "update " + id);
    }

    /** Each [appear id] row is a group of one unit: its side, then the 23 appear ints. */
    public final void loadAppearGroups(int id) {
        int[][] t = tab(this.stage, "appear " + id);
        this.appearSides = col(t, 0);
        this.appearUnits = new int[t.length][1][];
        for (int i = 0; i < t.length; i++) {
            this.appearUnits[i][0] = sub(t[i], 1);
        }
    }

    /**
     * Returns the int rows of the sections open + label + close of the file at path, for
     * labels[from..] in order; no labels gives no rows.
     */
    public final int[][] load(String path, int from, int[] labels, String open, String close) {
        // The header is matched as a whole line, so open must bring the "[": "[rects " + 2 + "]"
        // finds [rects 2]. Missing sections add no rows.
        String s = this.file(path);
        Vector v = new Vector();
        for (int i = from; labels != null && i < labels.length; i++) {
            int[][] t = ints(rows(s, open + labels[i] + close), 0);
            for (int j = 0; j < t.length; j++) {
                v.addElement(t[j]);
            }
        }
        int[][] r = new int[v.size()][];
        v.copyInto(r);
        return r;
    }

    private String file(String path) {
        String s = this.loader.loadString(path);
        if (s == null) {
            throw new IllegalArgumentException(path);
        }
        // The newlines around the text let the first and last headers match as "\n" + head + "\n",
        // and make sure every row ends in a newline. A CRLF pair becomes an empty line, which rows
        // skips.
        return "\n" + s.replace('\r', '\n') + "\n";
    }

    private Image[] images(String[] rows) {
        Image[] r = new Image[rows.length];
        for (int i = 0; i < r.length; i++) {
            try {
                // Only the first token is the path; the rest of a cast row is ignored here.
                r[i] = this.loader.loadImage(split(rows[i])[0]);
            } catch (IOException e) {
                // a missing image stays null, as loadImage does
            }
        }
        return r;
    }

    /** The rows of the section whose header line is head; none when it is missing. */
    private static String[] rows(String src, String head) {
        Vector v = new Vector();
        // The header must fill its line exactly, since header lines are not trimmed. Only the
        // first of two equal headers is read.
        int a = src.indexOf("\n" + head + "\n");
        if (a >= 0) {
            // The section ends at the next line whose first character is head's first, "[", so a
            // data row starting with "[" ends it too. The trailing newline keeps b from being -1.
            for (a = src.indexOf('\n', a + 1); a + 1 < src.length() && src.charAt(a + 1) != head.charAt(0); ) {
                int b = src.indexOf('\n', a + 1);
                // Rows are trimmed, so indented rows and indented # comments work.
                String s = src.substring(a + 1, b).trim();
                if (s.length() > 0 && s.charAt(0) != '#') {
                    v.addElement(s);
                }
                a = b;
            }
        }
        return strings(v);
    }

    private static String[] sec(String src, String name) {
        return rows(src, "[" + name + "]");
    }

    private static int[][] tab(String src, String name) {
        return ints(sec(src, name), 0);
    }

    /** All int rows of a section run together. */
    private static int[] row(String src, String name) {
        // Rows "1 2" and "3" give {1, 2, 3}.
        int[][] t = tab(src, name);
        int n = 0;
        for (int i = 0; i < t.length; i++) {
            n += t[i].length;
        }
        int[] r = new int[n];
        for (int i = 0, k = 0; i < t.length; k += t[i++].length) {
            System.arraycopy(t[i], 0, r, k, t[i].length);
        }
        return r;
    }

    private static int[][] ints(String[] rows, int from) {
        int[][] t = new int[rows.length - from][];
        for (int i = from; i < rows.length; i++) {
            t[i - from] = nums(split(rows[i]), 0);
        }
        return t;
    }

    private static int[] nums(String[] w, int from) {
        int[] r = new int[w.length - from];
        for (int i = from; i < w.length; i++) {
            r[i - from] = num(w[i]);
        }
        return r;
    }

    private static int num(String s) {
        // Any other token must be a decimal int, or parseInt throws NumberFormatException.
        return s.equals("MIN") ? Integer.MIN_VALUE : s.equals("MAX") ? Integer.MAX_VALUE : Integer.parseInt(s);
    }

    /** The tokens of a row, split at spaces, tabs and commas. */
    private static String[] split(String row) {
        Vector v = new Vector();
        for (int i = 0, j = 0; j <= row.length(); j++) {
            // Runs of separators yield no empty tokens, so "1,,2" gives {"1", "2"}; j reaching the
            // length flushes the last token.
            if (j == row.length() || " \t,".indexOf(row.charAt(j)) >= 0) {
                if (j > i) {
                    v.addElement(row.substring(i, j));
                }
                i = j + 1;
            }
        }
        return strings(v);
    }

    private static String[] strings(Vector v) {
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }

    /** Puts the leading number of each "number text" row into n and returns the texts. */
    private static String[] lead(String[] rows, int[] n) {
        String[] r = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            // Only a space splits the number from the text. A row without a space (a lone number,
            // or a tab) makes substring(0, -1) throw.
            int k = rows[i].indexOf(' ');
            n[i] = num(rows[i].substring(0, k));
            r[i] = rows[i].substring(k + 1).trim();
        }
        return r;
    }

    private static int[] col(int[][] t, int c) {
        int[] r = new int[t.length];
        for (int i = 0; i < t.length; i++) {
            // Every row must have a column c, or this throws.
            r[i] = t[i][c];
        }
        return r;
    }

    private static int[] sub(int[] a, int from) {
        int[] r = new int[a.length - from];
        System.arraycopy(a, from, r, 0, r.length);
        return r;
    }

    private static byte[] bytes(int[] a) {
        byte[] r = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            // Keeps the low 8 bits: 200 becomes -56.
            r[i] = (byte) a[i];
        }
        return r;
    }

    private static byte[][] bytes(int[][] t) {
        byte[][] r = new byte[t.length][];
        for (int i = 0; i < t.length; i++) {
            r[i] = bytes(t[i]);
        }
        return r;
    }

    private static short[] shorts(int[] a) {
        short[] r = new short[a.length];
        for (int i = 0; i < a.length; i++) {
            // Keeps the low 16 bits: 70000 becomes 4464.
            r[i] = (short) a[i];
        }
        return r;
    }

    private static short[][] shorts(int[][] t) {
        short[][] r = new short[t.length][];
        for (int i = 0; i < t.length; i++) {
            r[i] = shorts(t[i]);
        }
        return r;
    }
}
