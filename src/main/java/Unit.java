/*
 * Holds up to 30 slots of one battle side, each a row of 47 ints, and draws them. render paints
 * every occupied slot, then, while a route is active, moves the slot chosen by setPath one step,
 * and overlays the effect icon. showDamage and showMiss share the offset counter, which rises once
 * per call and resets after 15, and renderEffect uses it for height. The static busy flag is
 * shared with every Unit and lets BattleSequence run one shake at a time; the number font is
 * loaded on first use and is also shared.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Unit data and rendering system
 * Manages unit attributes, stats, animations, and battle states
 */
public final class Unit {

    // Flicker effect
    public static byte busy;
    
    // Movement
    public static byte moveStep = 8;
    /**
     * A slot with column 20 set to 1 is drawn only while pulse is between blinkDelay and twice
     * blinkDelay, so it shows for 10 of every 20 counts.
     */
    public static byte blinkDelay = 10;
    
    // Animation state
    public byte flickerTick;
    /**
     * Counts the moves made inside one path cell; it reaches 24 / moveStep - 1 before pathIndex
     * advances.
     */
    public byte animFrame;
    /**
     * Rises by one per call in showDamage and showMiss and is reset to 0 after 15; renderEffect
     * also subtracts it from the icon's y.
     */
    public byte offset;
    /**
     * One counter for all blinking slots, incremented once per blinking slot per render, so two
     * blinking slots cycle twice as fast.
     */
    public byte pulse;
    /**
     * Slot moved by setPath and used by renderEffect; -1 until a route is set.
     */
    public byte movingSlot;
    
    // Effect display
    public boolean showEffect;
    /**
     * Counts renderEffect calls; the icon is drawn for 15 calls, then showEffect is cleared.
     */
    public byte effectTick = 0;
    
    // Movement
    public boolean moving;
    /**
     * 1 lowers column 3, 2 raises it, 3 lowers column 4 and 4 raises it; it keeps its old value
     * when a cell changes in both coordinates or in neither.
     */
    public byte moveDir;
    /**
     * Cell being walked toward; it starts at 1 because the direction is taken from this cell minus
     * the previous one.
     */
    public byte pathIndex;
    /**
     * Copy of the route; path[0][0] set below 0 marks it finished, and the last cell's entries 0
     * and 1 then go to columns 1 and 2.
     */
    public int[][] path;
    
    // Data: one row per slot, [0] sprite id or -1 when empty, [3] y, [4] x, [16] move state
    public int[][] stats;
    public int[][] statusTable;
    public SpriteData data;
    /**
     * Supplies spriteImages, indexed by a slot's column 0 and then by frame.
     */
    public BattleCanvas stage;
    
    // Number rendering
    private static char[] chars = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '/', '+', '-', '%'};
    /**
     * Glyph strip whose 14 equal cells follow the order of chars; loaded by drawNumber on first
     * use and shared by all units.
     */
    public static Image font = null;
    /**
     * Width of one cell, the strip width divided by 14; 0 until the font is loaded.
     */
    public static byte charWidth = 0;

    /**
     * Constructor for Unit
     */
    public Unit(SpriteData data, StatCalc statCalc, ScriptData scriptData, BattleCanvas stage) {
        // Rows start empty: column 0 of -1 marks a free slot for addUnit and makes the render
        // methods skip it.
        this();
        this.stats = new int[30][47];
        for (int i = 0; i < this.stats.length; i++) {
            this.stats[i][0] = -1;
        }
        this.data = data;
        this.stage = stage;
    }

    /**
     * Default constructor
     */
    public Unit() {
        // movingSlot of -1 means no slot is following a route.
        this.movingSlot = -1;
        this.animFrame = 0;
        this.moveDir = 0;
        this.flickerTick = 0;
        this.pulse = 0;
        this.showEffect = false;
        this.moving = false;
        this.stats = new int[30][47];
        for (int i = 0; i < this.stats.length; i++) {
            this.stats[i][0] = -1;
        }
        if (this.statusTable == null) {
            this.statusTable = new int[10][4];
            for (byte i = 0; i < this.statusTable.length; i = (byte) (i + 1)) {
                for (byte j = 0; j < this.statusTable[0].length; j = (byte) (j + 1)) {
                    this.statusTable[i][j] = -1;
                }
            }
        }
    }

    /**
     * Main render method
     */
    public final void render(Graphics graphics, int animFrame) {
        // Units are drawn before the path step, so a move made in this call shows on the next
        // frame.
        renderUnits(graphics, animFrame);
        if (this.moving) {
            updatePath();
        }
        if (this.showEffect) {
            renderEffect(graphics);
        }
    }

    /**
     * Render effect animation
     */
    private void renderEffect(Graphics graphics) {
        // Drawn at movingSlot, 5 pixels left and offset pixels above it, for 15 calls; the 16th
        // call clears the flag without drawing.
        if (this.effectTick < 15) {
            this.effectTick++;
            graphics.drawImage(this.data.images[1],
                    this.stats[this.movingSlot][4] - 5,
                    this.stats[this.movingSlot][3] - this.offset,
                    Graphics.LEFT | Graphics.TOP);
            return;
        }
        this.effectTick = 0;
        this.showEffect = false;
    }

    /**
     * Render all units
     */
    private void renderUnits(Graphics graphics, int animFrame) {
        // Each occupied slot is drawn in one of three ways: plain when columns 20 and 18 are both
        // 0, blinking when column 20 is 1, and otherwise shaking 3 pixels to either side.
        for (byte i = 0; i < this.stats.length; i++) {
            if (this.stats[i][0] != -1) {
                if (this.stats[i][20] == 0 && this.stats[i][18] == 0) {
                    // Column 16 of 3 picks the last frame, using the frame count of sprite row 0
                    // for every sprite; any other state uses the animFrame argument.
                    graphics.drawImage(this.stage.spriteImages[this.stats[i][0]][this.stats[i][16] == 3 ? this.stage.spriteImages[0].length - 1 : animFrame], this.stats[i][4], this.stats[i][3], Graphics.LEFT | Graphics.TOP);
                } else if (this.stats[i][20] == 1) {
                    pulse++;
                    if (pulse >= blinkDelay) {
                        graphics.drawImage(this.stage.spriteImages[this.stats[i][0]][this.stats[i][16] == 3 ? this.stage.spriteImages[0].length - 1 : animFrame], this.stats[i][4], this.stats[i][3], Graphics.LEFT | Graphics.TOP);
                    }
                    if (pulse >= blinkDelay * 2) {
                        pulse = 0;
                    }
                } else {
                    // flickerTick rises once per shaking slot drawn, so the side switches with
                    // every increment; BattleSequence sets it to 0 when a shake starts.
                    this.flickerTick++;
                    if (this.flickerTick % 2 == 0) {
                        graphics.drawImage(this.stage.spriteImages[this.stats[i][0]][this.stats[i][16] == 3 ? this.stage.spriteImages[0].length - 1 : animFrame], this.stats[i][4] + 3, this.stats[i][3], Graphics.LEFT | Graphics.TOP);
                    } else {
                        graphics.drawImage(this.stage.spriteImages[this.stats[i][0]][this.stats[i][16] == 3 ? this.stage.spriteImages[0].length - 1 : animFrame], this.stats[i][4] - 3, this.stats[i][3], Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
        }
    }

    /**
     * Render sprite for specific unit
     */
    public final void renderSprite(Graphics graphics, int frameIdx, int spriteId) {
        // Column 16 of 3 picks frame 4, otherwise frameIdx is used; empty slots draw nothing.
        if (this.stats[spriteId][0] != -1) {
            graphics.drawImage(this.stage.spriteImages[this.stats[spriteId][0]][this.stats[spriteId][16] == 3 ? 4 : frameIdx],
                    this.stats[spriteId][4], this.stats[spriteId][3],
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Update movement along path
     */
    private void updatePath() {
        // Column 16 of 0 means the slot is idle and nothing moves; setPath sets it to 1 to start.
        if (this.stats[this.movingSlot][16] != 0) {
            // stepPath writes -1 into path[0][0] after the last cell, so this call returns the
            // slot to idle and ends movement.
            if (this.path[0][0] < 0) {
                this.stats[this.movingSlot][16] = 0;
                this.moving = false;
                return;
            }
            stepPath();
            this.stats[this.movingSlot][16] = 1;
        }
    }

    /**
     * Step along movement path
     */
    private void stepPath() {
        byte dCol;
        byte dRow;
        if (this.path.length > 1) {
            // Direction comes from the difference between this cell and the previous one, entry 0
            // as rows and entry 1 as columns.
            dCol = (byte) (this.path[this.pathIndex][1] - this.path[this.pathIndex - 1][1]);
            dRow = (byte) (this.path[this.pathIndex][0] - this.path[this.pathIndex - 1][0]);
            if (dCol == 0 && dRow < 0) {
                this.moveDir = 1;
            } else if (dCol == 0 && dRow > 0) {
                this.moveDir = 2;
            } else if (dCol < 0 && dRow == 0) {
                this.moveDir = 3;
            } else if (dCol > 0 && dRow == 0) {
                this.moveDir = 4;
            }
            switch (this.moveDir) {
                case 1:
                    this.stats[this.movingSlot][3] -= moveStep;
                    break;
                case 2:
                    this.stats[this.movingSlot][3] += moveStep;
                    break;
                case 3:
                    this.stats[this.movingSlot][4] -= moveStep;
                    break;
                case 4:
                    this.stats[this.movingSlot][4] += moveStep;
                    break;
            }
            // With moveStep 8 the slot moves three times, 24 pixels, per cell: animFrame goes 0,
            // 1, 2, and the third move resets it.
            if (this.animFrame >= (24 / moveStep) - 1) {
                this.animFrame = 0;
                // At the last cell the route is marked finished and the final cell's two entries
                // are stored in columns 1 and 2.
                if (this.pathIndex <= 0 || this.pathIndex >= this.path.length - 1) {
                    this.path[0][0] = -1;
                    this.stats[this.movingSlot][1] = this.path[this.path.length - 1][0];
                    this.stats[this.movingSlot][2] = this.path[this.path.length - 1][1];
                    return;
                }
                this.pathIndex = (byte) (this.pathIndex + 1);
                return;
            }
            this.animFrame = (byte) (this.animFrame + 1);
            return;
        }
        // A route of a single cell has nothing to walk and finishes at once.
        this.path[0][0] = -1;
    }

    /**
     * Show damage number
     */
    public final boolean showDamage(Graphics graphics, int index, int damage, boolean negative) {
        // The number rises one pixel per call for 15 calls, then offset resets and true is
        // returned. Example: damage 25 with negative true shows -25 through the '-' glyph, while 0
        // shows icon image 4 instead of digits.
        if (this.offset < 15) {
            int value;
            if (negative) {
                value = damage * -1;
            } else {
                value = Math.abs(damage);
            }
            if (value != 0) {
                // Icon drawn 10 pixels left of the slot and the number 18 pixels right of it, both
                // at the same rising height.
                graphics.drawImage(this.data.images[3], this.stats[index][4] - 10,
                        this.stats[index][3] - this.offset,
                        Graphics.LEFT | Graphics.TOP);
                drawNumber(graphics, this.stats[index][4] + 18,
                        this.stats[index][3] - this.offset,
                        String.valueOf(value));
            } else {
                graphics.drawImage(this.data.images[4], this.stats[index][4],
                        this.stats[index][3] - this.offset,
                        Graphics.LEFT | Graphics.TOP);
            }
            this.offset = (byte) (this.offset + 1);
            return false;
        }
        this.offset = 0;
        return true;
    }

    /**
     * Show a rising indicator icon above a unit
     */
    public final boolean showMiss(Graphics graphics, int index) {
        // Same 15-call rise as showDamage, using icon image 1 and the same shared offset.
        if (this.offset < 15) {
            graphics.drawImage(this.data.images[1], this.stats[index][4] - 5,
                    this.stats[index][3] - this.offset,
                    Graphics.LEFT | Graphics.TOP);
            this.offset = (byte) (this.offset + 1);
            return false;
        }
        this.offset = 0;
        return true;
    }

    /**
     * Set movement path
     */
    public final void setPath(byte current, int[][] path) {
        this.movingSlot = current;
        this.stats[current][16] = 1;
        // The route is copied because stepPath overwrites path[0][0]; every row is sized like the
        // first row.
        this.path = new int[path.length][path[0].length];
        byte j;
        for (byte i = 0; i < path.length; i = (byte) (i + 1)) {
            for (j = 0; j < path[i].length; j = (byte) (j + 1)) {
                this.path[i][j] = path[i][j];
            }
        }
        this.animFrame = 0;
        // Starts at 1 so that the first step reads cells 0 and 1.
        this.pathIndex = 1;
        this.moving = true;
    }

    /**
     * Apply stat changes to unit; clears the slot when its hit points run out
     */
    public final boolean applyStats(byte index, byte[] ids, int[] values) {
        // ids and values are parallel: values[i] is added to column ids[i], so a negative value
        // lowers it.
        for (byte i = 0; i < ids.length; i = (byte) (i + 1)) {
            int[] row = this.stats[index];
            byte column = ids[i];
            row[column] = row[column] + values[i];
        }
        // Column 8 at or below 0 empties the slot and returns false; true means the slot is still
        // occupied.
        if (this.stats[index][8] <= 0) {
            clearSlot(index);
            return false;
        }
        return true;
    }

    /**
     * Reset all unit states
     */
    public final void resetStates() {
        for (int i = 0; i < this.stats.length; i++) {
            // Every row, occupied or not, gets move state 2.
            this.stats[i][16] = 2;
        }
    }

    /**
     * Clear unit slot
     */
    public final void clearSlot(int index) {
        // Only column 0 is reset; the rest of the row keeps its old values until addUnit copies
        // over them.
        this.stats[index][0] = -1;
    }

    /**
     * Add new unit
     */
    public final int addUnit(int[] statBlock) {
        // Fills the first free slot; columns past statBlock.length keep what an earlier occupant
        // left. Returns the slot index, or -1 when all 30 are taken.
        for (byte i = 0; i < this.stats.length; i = (byte) (i + 1)) {
            if (this.stats[i][0] == -1) {
                System.arraycopy(statBlock, 0, this.stats[i], 0, statBlock.length);
                return i;
            }
        }
        return -1;
    }

    /**
     * Draw number using custom font
     */
    private static void drawNumber(Graphics g, int x, int y, String text) {
        // charWidth assumes 14 equal cells laid out in the order of chars.
        if (font == null) {
            try {
                font = ResourceLoader.instance.loadImage("/num.bin");
            } catch (IOException e) {
                e.printStackTrace();
            }
            charWidth = (byte) (font.getWidth() / 14);
        }
        // Each character is drawn by clipping to one cell at x + i * charWidth and shifting the
        // strip left by j cells. Example: '5' has j 5, so only glyph 5 falls inside the clip;
        // characters not in the table leave an empty cell.
        for (int i = 0; i < text.length(); i++) {
            for (int j = 0; j < chars.length; j++) {
                if (text.charAt(i) == chars[j]) {
                    g.setClip(x + (i * charWidth), y, charWidth, font.getHeight());
                    g.drawImage(font, (x + (i * charWidth)) - (j * charWidth), y, Graphics.LEFT | Graphics.TOP);
                    break;
                }
            }
        }
    }

    /**
     * Build unit info for display
     */
    public final String[][] buildInfo(ScriptData script, int index) {
        // Row 0 holds the names; each later row describes one entry of weaponIds for this sprite,
        // shown only once column 7 reaches the matching weaponLevels threshold. Otherwise the row
        // shows "????" and leaves index 7 null.
        String[][] output = new String[(this.data.weaponIds[this.stats[index][0]].length + 1)][];
        // Column 45 indexes the pilot name, and column 0 the mech name and info.
        output[0] = new String[3];
        output[0][0] = this.data.pilotNames[this.stats[index][45]];
        output[0][1] = this.data.mechNames[this.stats[index][0]];
        output[0][2] = this.data.mechInfo[this.stats[index][0]];
        for (int i = 1; i < output.length; i++) {
            output[i] = new String[8];
            if (this.stats[index][7] >= this.data.weaponLevels[this.stats[index][0]][i - 1]) {
                output[i][0] = script.labels[this.data.weaponIds[this.stats[index][0]][i - 1]];
                // Entry 1 is the absolute half-sum of codes 2 and 3 with integer division: 41 and
                // 60 give 50.
                output[i][1] = String.valueOf(Math.abs((script.codes[this.data.weaponIds[this.stats[index][0]][i - 1]][2] + script.codes[this.data.weaponIds[this.stats[index][0]][i - 1]][3]) / 2));
                // Entry 2 joins codes 4 and 5 as a range, such as 1-3.
                output[i][2] = new StringBuffer(String.valueOf(script.codes[this.data.weaponIds[this.stats[index][0]][i - 1]][4])).append("-").append(String.valueOf(script.codes[this.data.weaponIds[this.stats[index][0]][i - 1]][5])).toString();
                // Entry 3 is " --" when code 7 is 2, otherwise code 12 with a plus sign added when
                // positive.
                output[i][3] = script.codes[this.data.weaponIds[this.stats[index][0]][i - 1]][7] == 2 ? " --" : script.codes[this.data.weaponIds[this.stats[index][0]][i - 1]][12] > 0 ? new StringBuffer("+").append(String.valueOf(script.codes[this.data.weaponIds[this.stats[index][0]][i - 1]][12])).toString() : String.valueOf(script.codes[this.data.weaponIds[this.stats[index][0]][i - 1]][12]);
                // Entry 4 shows code 10, or 0 when it is -1.
                output[i][4] = String.valueOf(script.codes[this.data.weaponIds[this.stats[index][0]][i - 1]][10] != -1 ? (int) script.codes[this.data.weaponIds[this.stats[index][0]][i - 1]][10] : 0);
                output[i][5] = script.texts[this.data.weaponIds[this.stats[index][0]][i - 1]];
                output[i][6] = "1";
                output[i][7] = String.valueOf(this.data.weaponIds[this.stats[index][0]][i - 1]);
            } else {
                output[i][0] = "????";
                output[i][1] = "????";
                output[i][2] = "????";
                output[i][3] = "????";
                output[i][4] = "????";
                output[i][5] = "????";
                output[i][6] = "????";
            }
        }
        return output;
    }

    /**
     * Export unit stats
     */
    public final int[][] exportStats(int index) {
        // Copies twelve columns into one 13-entry row in a fixed order; entry 10 is the sprite's
        // absolute price, entry 11 is always 1 and entry 12 is the sprite id from column 0.
        int[][] stats = new int[1][13];
        stats[0][0] = this.stats[index][7];
        stats[0][1] = this.stats[index][6];
        stats[0][2] = this.stats[index][5];
        stats[0][3] = this.stats[index][8];
        stats[0][4] = this.stats[index][9];
        stats[0][5] = this.stats[index][24];
        stats[0][6] = this.stats[index][25];
        stats[0][7] = this.stats[index][26];
        stats[0][8] = this.stats[index][27];
        stats[0][9] = this.stats[index][14];
        stats[0][10] = Math.abs(this.data.prices[this.stats[index][0]]);
        stats[0][11] = 1;
        stats[0][12] = this.stats[index][0];
        return stats;
    }
}
