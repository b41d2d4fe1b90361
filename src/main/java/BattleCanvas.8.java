import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends Canvas implements Runnable {
    public int battleTick;
    public int cursor;
    public int[] tileTypes;
    public byte[] tileData;
    public int[] frameDelays;
    public int[] robotAmmo;
    public int[] attackValues;
    public byte currentUnit;
    public byte attackerIndex;
    public byte phase;
    public byte mapPhase;
    public byte lastRow;
    public byte lastCol;
    public int[][][] mapCells;
    public byte phase2;
    public int frameTimer;
    public byte turnCount;
    public byte cursorMode;
    public boolean[] actedFlags;
    public byte[][] cellPositions;
    public byte[] cellTypes;
    public byte[] cellValues;
    public Image background;
    public Image cursorImage;
    public String[] labelTexts;
    public Image[] unitImages;
    public Image[][] tileImages;
    public Image logoImage;
    public Image[] effectImages;
    public Image bottomButtonImage;
    public Image bannerImage;
    public Image[] effectImages2;
    public Image[] fontImages;
    public GameCanvas host;
    public TileMap mapView;
    public Level level;
    public SpriteData spriteData;
    public ScriptData input;
    public DialogBox dialog;
    public StatCalc combat;
    public MenuPanel battleSystem;
    public BattleData battleData;
    public StageAnimation infoView;
    public CreditsScroller battleScreen;
    public Unit[] units;
    public BattleScene battleScene;
    public BattleSequence battleEngine;
    public TileRecord[] effects;
    public MainMenuScreen effects2;
    public GameState aiPlayer;
    public MenuBar menuBar;
    public int chapterIndex;
    public int[][] choiceTable;
    public int activeA;
    public int[][] actionQueue;
    public int actionCount;
    public boolean interrupted;
    public int[][] itemTable;
    public boolean[] canAttack;
    private byte[] actionQueue2;
    private byte lastCommand;
    public byte[] moveTargets;
    public int[][] groupMap;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    public byte[][] fxTable;
    public byte currentPlayer;

    private void drawHeader(Graphics graphics, int x, int y, boolean highlight) {
        GameState.drawPanel(graphics, x, y, 130, 30, 4000256);
        if (highlight) {
            graphics.setColor(16777215);
            drawHatch(graphics, x + 15, y + 8, 9, 3);
            drawHatch(graphics, x + 75, y + 8, 9, 4);
        }
        // lastCommand picks the queued action whose label is drawn; actionQueue2 must be filled
        // with valid label indexes before the header is painted.
        drawShadowText(graphics, labelTexts[actionQueue2[lastCommand]], x + 45, y + 5, 255, 16777215);
        // The second button is shown when the current unit's tile data is 1 or the first queued
        // action is 0.
        boolean showSecond = !(tileData[currentUnit] != 1 && actionQueue2[0] != 0);
        drawButtons(graphics, true, showSecond, false);
    }

    private void paintMap(Graphics graphics) {
        battleSystem.draw(graphics);
    }

    private void paintUnits(Graphics graphics) {
        battleSystem.draw(graphics);
    }

    private void paintInfo(Graphics graphics) {
        renderScene(graphics);
    }

    private void paintBackdrop(Graphics graphics) {
        graphics.fillRect(0, 0, Screen.width, Screen.height);
        // The translate stays in effect after this call, so later drawing with the same Graphics
        // is offset by (32, 50).
        graphics.translate(32, 50);
        battleScene.draw(graphics);
    }

    private static void paintBlackout(Graphics graphics) {
        // The screen is blacked out only while setting 2 is 0.
        if (GameState.settings[2] == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Screen.width, Screen.height);
        }
    }

    private void paintCursor(Graphics graphics) {
        if (unitImages != null) {
            // Centres the image on the selected 24-pixel tile; anchor 3 is HCENTER|VCENTER.
            graphics.drawImage(unitImages[phase2], mapView.selCol * 24 + 12, mapView.selRow * 24, 3);
        }
    }

    private void paintBanner(Graphics graphics) {
        if (bannerImage != null) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.drawImage(bannerImage, Screen.width / 2, Screen.height / 2, 3);
        }
    }

    public final int[][] findReachable(int startX, int startY, int extra1, int extra2, int maxCost) {
        // extra2 is ignored, and extra1 and maxCost become the two range factors, with a budget
        // scale of 10.
        return computeRange(startX, startY, extra1, maxCost, 10);
    }

    // Breadth-first flood fill from the start cell, bounded by move cost and distance.
    private int[][] computeRange(int startX, int startY, int rangeX, int rangeY, int scale) {
        mapView.initPathBuffer(rangeX * rangeY);
        // Sizes the record pool from the range product n = rangeX*rangeY as rangeX*(4 + (n-1)*2) +
        // 1; with rangeX=5 and rangeY=1 that gives 5*(4+8)+1 = 61 records, and the flood stops
        // once the pool is full.
        int count = rangeX * (4 + (rangeX * rangeY - 1) * 2) + 1;
        mapView.walkable = new boolean[mapView.rowCount][mapView.colCount];
        effects = new TileRecord[count];
        for (int slot = 0; slot < count; slot++) {
            effects[slot] = new TileRecord();
        }
        TileRecord cur;
        (cur = new TileRecord()).row = startY;
        cur.col = startX;
        // The start budget is rangeX*rangeY*scale, and each entered cell adds its own cost from
        // getEntryField5; a cell is only accepted while the running total stays at or above zero,
        // so costs are expected to be negative.
        cur.count = rangeX * rangeY * scale;
        // Neighbour offsets in order left, up, right, down; the unset entries of dx and dy stay
        // zero.
        int[] dx = new int[4];
        dx[0] = -1;
        dx[2] = 1;
        int[] dy = new int[4];
        dy[1] = -1;
        dy[3] = 1;
        int head = 0;
        effects[0].col = cur.col;
        effects[0].row = cur.row;
        effects[0].count = cur.count;
        effects[0].flag = 1;
        // walkable is indexed [col][row] but sized [rowCount][colCount], so col is bounded by
        // rowCount and row by colCount, matching the bounds test below.
        mapView.walkable[cur.col][cur.row] = true;
        int queued = 1;
        // head walks the pool in insertion order, so this is a breadth-first queue; every record
        // read here was filled earlier or is still a default record with flag 0.
        for (; queued < count && head < count; head++) {
            for (int dir = 0; dir < 4 && queued < count; dir++) {
                cur.col = effects[head].col;
                cur.row = effects[head].row;
                cur.count = effects[head].count;
                cur.flag = effects[head].flag;
                cur.col += dx[dir];
                cur.row += dy[dir];
                // Cells already marked walkable are skipped, so each cell is queued at most once,
                // with the cost from the first path that reaches it rather than the cheapest one.
                if (cur.row >= 0 && cur.row < mapView.colCount && cur.col >= 0 && cur.col < mapView.rowCount && !mapView.walkable[cur.col][cur.row]) {
                    int cellType = mapView.getCellType(cur.col, cur.row);
                    int startType = mapView.getCellType(startX, startY);
                    int cellLow = mapView.getCellLow(cur.col, cur.row);
                    // A cell is entered only when its low value is 30 or more, or its layout
                    // against the start cell's type is 3.
                    if (cellLow >= 30 || mapView.getLayout(cellType, startType) == 3) {
                        short cost = mapView.getEntryField5(cur.col, cur.row);
                        cur.count += cost;
                        // Besides the cost budget, a cell must lie within Manhattan distance
                        // rangeX*rangeY of the start.
                        if (cur.count >= 0 && TileMap.manhattanDistance(startX, startY, cur.col, cur.row) <= rangeX * rangeY) {
                            TileRecord target;
                            byte kind;
                            // Kind 2 marks cells entered only through the layout rule, which are
                            // passed through but not returned; kind 1 cells are returned as
                            // reachable.
                            if (cellLow < 30 && mapView.getLayout(cellType, startType) == 3) {
                                target = cur;
                                kind = 2;
                            } else {
                                target = cur;
                                kind = 1;
                            }
                            target.flag = kind;
                            effects[queued].col = cur.col;
                            effects[queued].row = cur.row;
                            effects[queued].flag = cur.flag;
                            effects[queued++].count = cur.count;
                            mapView.walkable[cur.col][cur.row] = true;
                        }
                    }
                }
            }
        }
        // Only flag 1 records are counted, so the result holds the kind 1 cells alone; unused
        // default records keep flag 0 and are left out.
        int flagged = 0;
        for (int idx = 0; idx < count; idx++) {
            if (effects[idx].flag == 1) {
                flagged++;
            }
        }
        int[][] result = new int[flagged][2];
        int out = 0;
        // visitOrder is rebuilt each call and receives the remaining budget for every queued cell,
        // both kind 1 and kind 2.
        mapView.visitOrder = new int[mapView.rowCount * mapView.colCount];
        for (int idx = 0; idx < effects.length; idx++) {
            if (effects[idx].flag >= 1) {
                if (effects[idx].flag == 1) {
                    result[out][0] = effects[idx].col;
                    result[out][1] = effects[idx].row;
                    out++;
                }
                mapView.setVisitOrder(effects[idx].col, effects[idx].row, effects[idx].count);
            }
        }
        return result;
    }

    private void loadBattleData(boolean restore) {
        actionCount = 0;
        battleData.loadStage(Screen.stageIndex);
        // A restore keeps the choice, action, tile and frame-delay tables already held; every
        // other table is always reloaded from the stage.
        if (!restore) {
            choiceTable = battleData.choiceTable;
            actionQueue = battleData.actionTable;
            if (choiceTable == null) {
                // An absent choice table becomes an empty one, so canAttack always exists with
                // matching length.
                choiceTable = new int[0][];
            }
            canAttack = new boolean[choiceTable.length];
            // Fields are cleared on battleData after they are handed over, so this canvas becomes
            // the only holder of those arrays.
            battleData.choiceTable = null;
            tileData = battleData.tileData;
            frameDelays = battleData.frameDelays;
        }
        fxTable = battleData.fxTable;
        tileTypes = battleData.tileTypes;
        robotAmmo = battleData.robotAmmo;
        host.stateIdB = battleData.stateIdB;
        cellPositions = battleData.cellPositions;
        cellTypes = battleData.cellTypes;
        cellValues = battleData.cellValues;
        groupMap = battleData.groupMap;
        battleData.fxTable = null;
        battleData.groupMap = null;
        battleData.tileTypes = null;
        battleData.tileData = null;
        battleData.frameDelays = null;
        battleData.robotAmmo = null;
        battleData.cellPositions = null;
        battleData.cellTypes = null;
        battleData.cellValues = null;
    }

    private void loadImages() {
        Image[] images = battleData.tileset;
        Image[] squares = new Image[5];
        Image[] bannerA = new Image[6];
        Image[] bannerB = new Image[4];
        Image[] effectIcons = new Image[5];
        try {
            for (int i = 0; i < squares.length; i++) {
                squares[i] = ResourceLoader.instance.loadImage(new StringBuffer("/img/square").append(i).append(".bin").toString());
            }
            for (int i = 0; i < bannerA.length; i++) {
                bannerA[i] = ResourceLoader.instance.loadImage(new StringBuffer("/img/B01-").append(i + 1).append(".bin").toString());
            }
            for (int i = 0; i < bannerB.length; i++) {
                bannerB[i] = ResourceLoader.instance.loadImage(new StringBuffer("/img/B02-").append(i + 1).append(".bin").toString());
            }
            ResourceLoader.instance.loadImage("/img/mapViewRobot.bin");
            effectIcons[0] = ResourceLoader.instance.loadImage("/10290042.bin");
            effectIcons[1] = ResourceLoader.instance.loadImage("/10290043.bin");
            effectIcons[2] = ResourceLoader.instance.loadImage("/10290045.bin");
            effectIcons[3] = ResourceLoader.instance.loadImage("/10290039.bin");
            effectIcons[4] = ResourceLoader.instance.loadImage("/10290040.bin");
        } catch (IOException e) {
            IOException e1 = e;
            e.printStackTrace();
        }
        byte[] mapBytes = battleData.mapBytes;
        short[][] mapShorts = battleData.mapShorts;
        byte[][] frameData = battleData.frameData;
        mapView = new TileMap(images, squares, effectIcons, Screen.width, Screen.height, battleData.mapSize[0], battleData.mapSize[1], mapBytes, mapShorts, 10, 10, 13, 10, fxTable, frameData, 0);
        battleData.mapBytes = null;
        battleData.mapShorts = null;
        battleData.mapExtra = null;
        battleData.frameData = null;
    }

    private void loadMapLoader() {
        if (spriteData == null) {
            spriteData = new SpriteData();
        }
        battleData.loadSprites(spriteData);
    }

    private void loadTileImages() {
        tileImages = new Image[spriteData.imageIds.length][4];
        for (int sprite = 0; sprite < tileImages.length; sprite++) {
            // Fills slots 0 to 2 from image ids 0 to 2; a missing image leaves its slot null.
            for (int frame = 0; frame < tileImages[sprite].length - 1; frame++) {
                try {
                    tileImages[sprite][frame] = ResourceLoader.instance.loadImage(new StringBuffer("/").append(10220000 + spriteData.imageIds[sprite][frame]).append(".bin").toString());
                } catch (IOException e) {}
            }
        }
        // The last slot takes the image listed at index 4.
        for (int sprite = 0; sprite < tileImages.length; sprite++) {
            try {
                // Slot 3 is filled from id index 4, so index 3 of each imageIds row is never
                // loaded.
                tileImages[sprite][3] = ResourceLoader.instance.loadImage(new StringBuffer("/").append(10220000 + spriteData.imageIds[sprite][4]).append(".bin").toString());
            } catch (IOException e) {}
        }
    }

    private void loadScripts() {
        if (input == null) {
            input = new ScriptData();
        }
        battleData.loadScripts(input, null);
    }

    private void loadMapData() {
        Object unused1 = null;
        Object unused2 = null;
        Object unused3 = null;
        Object unused4 = null;
        battleData.loadStats(null, null, null, null);
        byte[] tileBytes = battleData.statBytes;
        short[] tileShorts = battleData.statShorts;
        byte[] tileBytes2 = battleData.statBytes2;
        short[] tileShorts2 = battleData.statShorts2;
        combat = new StatCalc(tileBytes, tileShorts, tileBytes2, tileShorts2);
        // battleTick is read before statShorts2 is cleared below, so this line must stay ahead of
        // the nulling.
        battleTick = battleData.statShorts2[1];
        battleData.statBytes = null;
        battleData.statShorts = null;
        battleData.statBytes2 = null;
        battleData.statShorts2 = null;
    }

    private void initViewport() {
        battleSystem = new MenuPanel(Screen.width, Screen.height, 290);
    }

    private void loadUnitManager() {
        Object unused1 = null;
        Object unused2 = null;
        Object unused3 = null;
        battleData.loadLayouts(null, null, null);
        byte[][] layoutA = battleData.layoutA;
        byte[][] layoutB = battleData.layoutB;
        byte[] layoutC = battleData.layoutC;
        level = new Level(this, layoutA, layoutB, layoutC);
    }

    private void initUnits() {
        units = new Unit[battleData.unitCount];
        for (int unitIdx = 0; unitIdx < units.length; unitIdx++) {
            units[unitIdx] = new Unit(spriteData, combat, input, this);
            for (int statIdx = 0; statIdx < units[unitIdx].stats.length; statIdx++) {
                // Copies the preset stat rows for each unit; mapCells must hold at least unitCount
                // entries, each with rows as long as the unit's.
                System.arraycopy(mapCells[unitIdx][statIdx], 0, units[unitIdx].stats[statIdx], 0, units[unitIdx].stats[statIdx].length);
                // A stat row whose first entry is -1 also gets -1 at index 45, which requires rows
                // of at least 46 entries.
                if (units[unitIdx].stats[statIdx][0] == -1) {
                    units[unitIdx].stats[statIdx][45] = -1;
                }
            }
        }
    }

    private void loadDialog() {
        Object unused1 = null;
        // Uses the most recently queued action, so actionCount must be at least 1 here.
        battleData.loadDialogText(actionQueue[actionCount - 1][1]);
        String title = battleData.dialogText;
        battleData.dialogText = null;
        GameCanvas.musicId = host.stateIdC;
        playMusic();
        battleScreen = new CreditsScroller(title, Screen.height - 60, Screen.height - 30);
    }

    private void loadChapter() {
        Object unused1 = null;
        Object unused2 = null;
        Object unused3 = null;
        battleData.loadChapterInfo(actionQueue[actionCount - 1][1]);
        Image[] infoImages = battleData.chapterImages;
        String[] infoLabels = battleData.chapterLabels;
        int[] infoValues = battleData.chapterValues;
        infoView = new StageAnimation(infoImages, infoLabels, infoValues, null);
        battleData.chapterLabels = null;
        battleData.chapterValues = null;
        GameCanvas.musicId = host.stateIdD;
        playMusic();
    }

    private void initAi() {
        if (aiPlayer == null) {
            aiPlayer = new GameState();
            aiPlayer.init();
        }
    }

    private void applyUnitState() {
        GameCanvas.musicId = robotAmmo[currentUnit];
        playMusic();
    }

    private void showHint(int index) {
        BattleCanvas owner;
        DialogBox box;
        switch (index) {
            case 0:
                owner = this;
                box = new DialogBox(new Image[1], new int[]{-1},
                        new String[]{"\u67e5\u770b\u673a\u7532\u7684\u80fd\u529b\u3002 "}, 0, Screen.height - 40, true);
                break;
            case 1:
                owner = this;
                box = new DialogBox(new Image[1], new int[]{-1},
                        new String[]{"\u7ed3\u675f\u6307\u5b9a\u673a\u7532\u672c\u56de\u5408\u7684\u884c\u52a8\u3002 "},
                        0, Screen.height - 40, true);
                break;
            case 2:
                owner = this;
                box = new DialogBox(new Image[1], new int[]{-1},
                        new String[]{"\u4f7f\u7528\u673a\u7532\u7684\u6b66\u5668\u653b\u51fb\u522b\u4eba\u3002 "}, 0,
                        Screen.height - 40, true);
                break;
            case 3:
                owner = this;
                box = new DialogBox(new Image[1], new int[]{-1},
                        new String[]{"\u63a7\u5236\u6211\u65b9\u673a\u7532\u7684\u79fb\u52a8\u3002 "}, 0, Screen.height - 40,
                        true);
                break;
            case 4:
                owner = this;
                box = new DialogBox(new Image[1], new int[]{-1},
                        new String[]{"\u5168\u529b\u8eb2\u907f\u654c\u4eba\u7684\u653b\u51fb\u3002"}, 0, Screen.height - 40, true);
                break;
            case 5:
                owner = this;
                box = new DialogBox(new Image[1], new int[]{-1},
                        new String[]{"\u654c\u4eba\u653b\u51fb\u540e\u53d1\u8d77\u53cd\u51fb\u3002"}, 0, Screen.height - 40, true);
                break;
            case 6:
                owner = this;
                box = new DialogBox(new Image[1], new int[]{-1},
                        new String[]{"\u5bf9\u654c\u65b9\u653b\u51fb\u8fdb\u884c\u9632\u5fa1\u51cf\u5c11\u4f24\u5bb3\u3002"},
                        0, Screen.height - 40, true);
                break;
            case 7:
                owner = this;
                box = new DialogBox(new Image[1], new int[]{-1},
                        new String[]{"\u5411\u8eab\u8fb9\u7684\u540c\u4e00\u9635\u8425\u7684\u673a\u7532\u6c42\u63f4\u3002"},
                        0, Screen.height - 40, true);
                break;
            default:
                return;
        }
        owner.dialog = box;
    }

    private void setClampedColor(Graphics graphics, int value) {
        Graphics target;
        int color;
        // Uses frameTimer as the colour until it reaches value, then holds value as the ceiling.
        if (frameTimer < value) {
            target = graphics;
            color = frameTimer;
        } else {
            target = graphics;
            color = value;
        }
        target.setColor(color);
    }

    /**
     * Steps cursorMode through 0..limit with wrap-around: above limit it returns to 0, below 0 it
     * goes to limit.
     */
    private void adjustPending(int limit, boolean up) {
        BattleCanvas owner;
        byte next;
        if (up) {
            cursorMode++;
            if (cursorMode <= limit) {
                return;
            }
            owner = this;
            next = 0;
        } else {
            cursorMode--;
            if (cursorMode >= 0) {
                return;
            }
            owner = this;
            next = (byte) limit;
        }
        owner.cursorMode = next;
    }

    private void resetPending() {
        cursorMode = 0;
    }

    private void createActedFlags() {
        actedFlags = new boolean[8];
    }

    private boolean isFlagSet(int i) {
        if (actedFlags[i]) {
            return true;
        }
        return false;
    }

    private void setFlag(int i) {
        actedFlags[i] = true;
    }

    private void resetSelection() {
        resetPending();
        lastCommand = 0;
        // Marks every queued action slot empty with -1; when there is no queue only the cursor and
        // last command are reset.
        if (actionQueue2 != null) {
            for (int i = 0; i < actionQueue2.length; i++) {
                actionQueue2[i] = -1;
            }
            return;
        }
    }

    private void clearStatusFlags() {
        for (int i = 0; i < moveTargets.length; i++) {
            moveTargets[i] = -1;
        }
    }

    private static boolean rollChance(int percent) {
        int raw;
        int half;
        // The unsigned shift clears the sign bit, so the roll lies in 0..99.
        int roll = (half = (raw = new Random().nextInt()) >>> 1) % 100;
        int threshold;
        // The chance never drops below 20 percent, so a 5 percent request still succeeds 20 times
        // in 100.
        if ((threshold = percent < 20 ? 20 : percent) > roll) {
            return true;
        }
        return false;
    }

    private static boolean isAtOrBelow(int a, int b) {
        // a - b can overflow for values far apart, such as a large positive a and a large negative
        // b.
        if (a - b <= 0) {
            return true;
        }
        return false;
    }
}
