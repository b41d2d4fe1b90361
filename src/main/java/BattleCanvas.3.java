import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// 战斗场景画布
public final class BattleCanvas extends Canvas implements Runnable
{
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
    public boolean actionPending;
    public byte phase2;
    public int frameTimer;
    public byte turnCount;
    public int frameCounter;
    public byte flag;
    public byte cursorMode;
    public boolean[] actedFlags;
    public byte[][] cellPositions;
    public byte[] cellTypes;
    public Image cursorImage;
    public String[] labelTexts;
    public Image[] unitImages;
    public Image[][] tileImages;
    public Image logoImage;
    public Image[] effectImages;
    public TileMap mapView;
    public Level level;
    public SpriteData spriteData;
    public ScriptData input;
    public StatCalc combat;
    public MenuPanel battleSystem;
    public BattleData battleData;
    public Unit[] units;
    public BattleScene battleScene;
    public BattleSequence battleEngine;
    public GameState aiPlayer;
    public SaveStore menuBar;
    public int chapterIndex;
    public int[][] choiceTable;
    public int activeA;
    public int actionCount;
    public boolean interrupted;
    public int[][] itemTable;
    public int activeB;
    public String infoText;
    public int[][] blockGrid;
    public int actionCount2;
    public String currentName;
    public boolean[] canAttack;
    public boolean[] firedB;
    public boolean[] activeFlags;
    public int battleTurn;
    public byte[] marks;
    public byte moveIndex;
    public boolean moveDone;
    public boolean gameOver;
    public int[][][] layerGrid;
    private int[][] attackPathA;
    private int[][] attackPathB;
    private byte activeUnit;
    private byte targetUnit;
    private byte[][] moveRows;
    private int stageIndex;
    public byte errorUnit;
    public byte attackPower;
    public byte boomCount;
    public byte evadeRate;
    public byte counterRate;
    public boolean battleOver;
    public boolean pathBlocked;
    public byte[][] pathRows;
    public byte focusMode;
    public byte scrollCol;
    public int[][] groupMap;
    public byte[][] pathCache;
    public boolean autoMode;
    public int unitsLeft;
    private byte menuState;
    private boolean infoClosed;
    private boolean loadPending;
    private int[] robotMoves;
    private int turnLimit;
    private boolean fogEnabled;
    public boolean audioOn;
    public int[][] backgroundTiles;
    public byte[][] fxTable;
    public byte[] confirmFlags;
    public Image[] introImages;
    public byte[] confirmValues;
    public byte confirmIndex;
    public boolean confirmed;
    public byte introTicks;
    public byte currentPlayer;
    private byte cameraRow;
    private byte cameraCol;
    public byte menuOffset2;
    public byte sideSelect;

    private void updateState() {
        switch(Game.state) {
        case 9:
            advanceState();
            break;

        case 10:
            break;

        case 11:
            break;

        case 12:
            break;

        case 13:
            break;

        case 14: // '\016'
            updateRobotAi();
            mapView.advanceStep();
            if(actionPending && isFrameReady(2))
                handleSelectKey(chapterIndex);
            break;

        case 15: // '\017'
            if(actionPending && isFrameReady(3))
                handleMapKey(chapterIndex);
            break;

        case 16: // '\020'
            handleCommand();
            break;

        case 17: // '\021'
            handleCommand();
            break;

        case 18: // '\022'
            actionPending = false;
            clampCounter(16777215);
            // Trigger kind 9 is checked first, then kind 6, then healing. If none fires, the first
            // unit is selected and control returns to state 14.
            if(isFrameReady(flag)) {
                Game.triggerKind = 9;
                byte byte0;
                if(checkTriggers())
                    byte0 = 33;
                else {
                    Game.triggerKind = 6;
                    if(checkTriggers())
                        byte0 = 33;
                    else
                    if(updateUnitHealing())
                        byte0 = 36;
                    else {
                        selectFirstUnit();
                        byte0 = 14;
                    }
                }
                Game.state = byte0;
                applyUnitState();
            }
            // On the first frame of this state the previous attack result is cleared and the next
            // unit is picked.
            if(frameCounter == 1) {
                resetAttackResult();
                selectNextUnit();
            }
            break;

        case 19: // '\023'
            break;

        case 20: // '\024'
            if(autoMode)
                tryMoveUnit();
            break;

        case 21: // '\025'
            if(tickDelay(112, 20))
                actionPending = true;
            else
                actionPending = false;
            break;

        case 22: // '\026'
            clampCounter(16777215);
            break;

        case 23: // '\027'
            break;

        case 24: // '\030'
            break;

        case 25: // '\031'
            break;

        case 26: // '\032'
            break;

        case 27: // '\033'
            initAi();
            aiPlayer.update();
            break;

        case 28: // '\034'
            initAi();
            aiPlayer.update();
            break;

        case 29: // '\035'
            initAi();
            aiPlayer.update();
            break;

        case 31: // '\037'
            mapView.advanceStep();
            endAttackTurn();
            break;

        case 32: // ' '
            mapView.advanceStep();
            break;

        case 35: // '#'
            playTurn();
            break;

        case 36: // '$'
            if(moveDone) {
                // The increment is followed by advanceMoveIndex, which may move the index further.
                // Reaching marks.length ends the healing pass.
                moveIndex++;
                moveIndex = (byte)advanceMoveIndex();
                if(moveIndex == marks.length) {
                    selectFirstUnit();
                    Game.triggerKind = 7;
                    if(checkTriggers())
                        Game.state = 33;
                    else
                    if(advanceToNextUnit()) {
                        nextUnit();
                        resetSelection();
                        System.gc();
                        Game.state = 18;
                    } else {
                        Game.state = 14;
                    }
                    return;
                }
                // A unit whose stat 8 is at or below 0 ends the game.
                if(units[currentUnit].stats[moveIndex][8] <= 0)
                    gameOver = true;
            }
            break;

        case 37: // '%'
            updateSelection();
            break;

        case 39: // '\''
            break;

        case 40: // '('
            if(infoClosed && isFrameReady(2)) {
                saveGame();
                if(loadPending) {
                    loadPending = false;
                    Game.state = Game.returnState;
                }
            }
            break;

        case 44: // ','
            beginAction();
            break;

        case 45: // '-'
            finishMove();
            break;

        case 48: // '0'
            // confirmFlags doubles as the "already set up" marker, so this block runs once per
            // entry into state 48.
            if(confirmFlags == null) {
                confirmed = true;
                introTicks = 0;
                confirmIndex = 0;
                confirmFlags = new byte[4];
                introImages = new Image[8];
                confirmValues = new byte[4];
                int j = 0;
                // Draws 4 distinct digits in 0..9. The >>> 1 clears the sign bit, so the remainder
                // is never negative.
                for(int k = 0; k < confirmFlags.length; k++) {
                    int i1 = (new Random().nextInt() >>> 1) % 10;
                    if(k >= 1) {
                        for(byte byte1 = 0; byte1 < k; byte1++)
                            if(i1 == confirmFlags[byte1]) {
                                // On a clash, -1 plus the loop's ++ restarts the duplicate scan
                                // from 0 with a fresh digit. This repeats until the digit differs
                                // from all earlier ones.
                                byte1 = (byte)-1;
                                i1 = (new Random().nextInt() >>> 1) % 10;
                            }

                    }
                    confirmFlags[k] = (byte)i1;
                    try {
                        // The image for digit d goes to slot k from "/lzn/0d" and to slot k+4 from
                        // "/lzn/d". A load failure only prints the error and leaves that slot
                        // null.
                        introImages[k] = ResourceLoader.instance.loadImage("/lzn/0" + confirmFlags[k] + ".bin");
                        introImages[k + 4] = ResourceLoader.instance.loadImage("/lzn/" + confirmFlags[k] + ".bin");
                    }
                    catch(IOException ioexception) {
                        ioexception.printStackTrace();
                    }
                }

            }
            if(isFrameReady(10))
                introTicks++;
            // Leaves state 48 when all 4 digits are matched, when confirmed is cleared, or after
            // 10 ticks. setupBattle receives true unless all 4 were matched.
            if(confirmIndex == confirmFlags.length || !confirmed || introTicks == 10) {
                setupBattle(confirmIndex != confirmFlags.length);
                Game.state = 17;
            }
            break;

        case 49: // '1'
            mapView.advanceStep();
            updateMove();
            break;

        case 50: // '2'
            if(isFrameReady(2))
                advanceTarget();
            break;

        case 30: // '\036'
        case 33: // '!'
        case 34: // '"'
        case 38: // '&'
        case 41: // ')'
        case 42: // '*'
        case 43: // '+'
        case 46: // '.'
        case 47: // '/'
        default:
            return;
        }
    }

    // 存档
    private void saveGame()
    {
        int ai[];
        switch(menuState)
        {
          case 0:
            initAi();
            aiPlayer.update();
            break;
          case 1:
            menuBar.createRecord("saveMW");
            ai = buildSaveArray();
            menuBar.write(ai);
            menuBar.createRecord("saveMWgiveWay");
            // When audio is off a null grid is passed for this record.
            menuBar.write(audioOn ? backgroundTiles : ((int[][]) (null)));
            menuBar.createRecord("saveMWmapPorperty");
            menuBar.write(mapView.cellFlags);
            menuBar.createRecord("saveMWforceState");
            menuBar.write(mapView.layout);
            menuBar.createRecord("saveMWrobots");
            menuBar.write(units);
            menuBar.createRecord("saveMWtrigger");
            menuBar.write(choiceTable);
            menuBar.createRecord("saveMWtriggerComplete");
            menuBar.write(toIntArray(canAttack));
            menuBar.createRecord("saveMWwin");
            menuBar.write(itemTable);
            menuBar.createRecord("saveMWtargetComplete");
            menuBar.write(toIntArray(firedB));
            menuBar.createRecord("saveMWlost");
            menuBar.write(blockGrid);
            menuBar.createRecord("saveMWLostComplete");
            menuBar.write(toIntArray(activeFlags));
            menuBar.createRecord("saveMWstrCondition");
            String as[] = {
                infoText, currentName
            };
            menuBar.write(as);
            // Tells state 40 to return to Game.returnState on its next pass.
            loadPending = true;
            break;
          case 2:
            if(infoClosed)
            {
                menuBar.replaceRecord("saveMW");
                ai = buildSaveArray();
                menuBar.write(ai);
                menuBar.replaceRecord("saveMWmapPorperty");
                menuBar.write(mapView.cellFlags);
                menuBar.replaceRecord("saveMWforceState");
                menuBar.write(mapView.layout);
                menuBar.replaceRecord("saveMWrobots");
                menuBar.write(units);
                menuBar.replaceRecord("saveMWtrigger");
                menuBar.write(choiceTable);
                menuBar.replaceRecord("saveMWtriggerComplete");
                menuBar.write(toIntArray(canAttack));
                menuBar.replaceRecord("saveMWwin");
                menuBar.write(itemTable);
                menuBar.replaceRecord("saveMWtargetComplete");
                menuBar.write(toIntArray(firedB));
                menuBar.replaceRecord("saveMWlost");
                menuBar.write(blockGrid);
                menuBar.replaceRecord("saveMWLostComplete");
                menuBar.write(toIntArray(activeFlags));
                menuBar.replaceRecord("saveMWstrCondition");
                String as1[] = {
                    infoText, currentName
                };
                menuBar.write(as1);
                infoClosed = true;
                loadPending = true;
            }
            break;
        }
        System.gc();
    }
    
    // 布尔数组转整型数组（1=true, 0=false）
    private static int[] toIntArray(boolean[] a)
    {
        int ai[] = new int[a.length];
        for(int i = 0; i < ai.length; i++)
            if(a[i])
                ai[i] = 1;

        return ai;
    }
    
    // 构建存档用的整型数组（关卡、单位状态、行动标志、弹药等）
    private int[] buildSaveArray()
    {
        // Fixed at 8 so that the acted-flag slots 14-21 always exist even when actedFlags is
        // shorter. actedFlags must therefore never hold more than 8 entries, or this loop
        // overruns.
        int ai[] = new int[8];
        for(int i = 0; i < actedFlags.length; i++)
            ai[i] = actedFlags[i] ? 1 : 0;

        // Slot layout: 0 chapter, 1-3 turn, unit and attacker, 4-5 selection row and column, 6-9
        // tileData, 10-13 frameDelays, 14-21 acted flags, 22 cursor, 23-26 counters, 27-29
        // GameState.flags, 30 turnLimit, 31 fog, 32-35 robotAmmo. Per-side slots at index 2 or 3
        // are written as 0 unless cursor exceeds that index, so with cursor 2 the slots for sides
        // 2 and 3 hold 0.
        return (new int[] {
            Game.chapter, turnCount, currentUnit, attackerIndex, mapView.selRow, mapView.selCol, tileData[0], tileData[1], cursor <= 2 ? 0 : tileData[2], cursor <= 3 ? 0 : tileData[3], 
            frameDelays[0], frameDelays[1], cursor <= 2 ? 0 : frameDelays[2], cursor <= 3 ? 0 : frameDelays[3], ai[0], ai[1], ai[2], ai[3], ai[4], ai[5], 
            ai[6], ai[7], cursor, actionCount, activeA, activeB, actionCount2, GameState.flags[0], GameState.flags[1], GameState.flags[2], 
            turnLimit, fogEnabled ? 1 : 0, robotAmmo[0], robotAmmo[1], cursor <= 2 ? 0 : robotAmmo[2], cursor <= 3 ? 0 : robotAmmo[3]
        });
    }

    // 读取游戏存档，恢复所有状态
    private void loadGame()
    {
        Object obj = null;
        menuBar.openRecord("saveMW");
        int ai[];
        Game.chapter = (byte)(ai = menuBar.readInts())[0];
        // With 36 slots, length - 14 is slot 22, the side count. tileData, frameDelays and
        // robotAmmo are all sized by it.
        cursor = ai[ai.length - 14];
        turnCount = (byte)ai[1];
        currentUnit = (byte)ai[2];
        attackerIndex = (byte)ai[3];
        tileData = new byte[cursor];
        for(int i = 0; i < tileData.length; i++)
            tileData[i] = (byte)ai[i + 6];

        frameDelays = new int[cursor];
        for(int j = 0; j < frameDelays.length; j++)
            frameDelays[j] = (byte)ai[j + 10];

        if(actedFlags == null)
            actedFlags = new boolean[8];
        actedFlags[0] = ai[14] == 1;
        actedFlags[1] = ai[15] == 1;
        actedFlags[2] = ai[16] == 1;
        actedFlags[3] = ai[17] == 1;
        actedFlags[4] = ai[18] == 1;
        actedFlags[5] = ai[19] == 1;
        actedFlags[6] = ai[20] == 1;
        actedFlags[7] = ai[21] == 1;
        actionCount = ai[ai.length - 13];
        activeA = ai[ai.length - 12];
        activeB = ai[ai.length - 11];
        actionCount2 = ai[ai.length - 10];
        GameState.flags[0] = (byte)ai[ai.length - 9];
        GameState.flags[1] = (byte)ai[ai.length - 8];
        GameState.flags[2] = (byte)ai[ai.length - 7];
        turnLimit = ai[ai.length - 6];
        fogEnabled = ai[ai.length - 5] == 1;
        // Copies the three restored flags into Game.options so the options match the save. This
        // happens before loadBattleData runs.
        System.arraycopy(GameState.flags, 0, Game.options, 0, 3);
        loadBattleData(true);
        robotAmmo = new int[cursor];
        for(int k = 0; k < robotAmmo.length; k++)
            robotAmmo[k] = ai[k + ai.length - 4];

        // Slots 4 and 5 were written from mapView.selRow and selCol but are restored into these
        // two fields.
        menuOffset2 = (byte)ai[4];
        sideSelect = (byte)ai[5];
        System.gc();
    }

    // 读取地图状态（地块属性、单位数据等）
    private void loadMapState() {
        Object obj = null;
        menuBar.openRecord("saveMWgiveWay");
        backgroundTiles = menuBar.readIntGrid();
        // A first cell of -1 in the stored grid switches audio off. Otherwise the grid is kept as
        // the background tiles.
        audioOn = backgroundTiles[0][0] != -1;
        menuBar.openRecord("saveMWmapPorperty");
        mapView.cellFlags = menuBar.readGrid(mapView.rowCount, mapView.colCount);
        menuBar.openRecord("saveMWforceState");
        mapView.layout = menuBar.readTable();
        units = new Unit[cursor];
        // Units are created first and then filled by readUnits. The unit count comes from cursor,
        // not from the record.
        for(int i = 0; i < cursor; i++)
            units[i] = new Unit(spriteData, combat, input, this);

        menuBar.openRecord("saveMWrobots");
        menuBar.readUnits(units);
        menuBar.openRecord("saveMWtrigger");
        choiceTable = menuBar.readIntGrid();
        menuBar.openRecord("saveMWtriggerComplete");
        int ai[] = menuBar.readInts();
        canAttack = new boolean[ai.length];
        // Stored booleans come back as true only for exactly 1; any other value gives false.
        for(int j = 0; j < canAttack.length; j++)
            if(ai[j] == 1)
                canAttack[j] = true;

        menuBar.openRecord("saveMWwin");
        itemTable = menuBar.readIntGrid();
        menuBar.openRecord("saveMWtargetComplete");
        int ai1[] = menuBar.readInts();
        firedB = new boolean[ai1.length];
        for(int k = 0; k < firedB.length; k++)
            if(ai1[k] == 1)
                firedB[k] = true;

        menuBar.openRecord("saveMWlost");
        blockGrid = menuBar.readIntGrid();
        menuBar.openRecord("saveMWLostComplete");
        int ai2[] = menuBar.readInts();
        activeFlags = new boolean[ai2.length];
        for(int l = 0; l < activeFlags.length; l++)
            if(ai2[l] == 1)
                activeFlags[l] = true;

        menuBar.openRecord("saveMWstrCondition");
        String as[] = menuBar.readStrings();
        infoText = as[0];
        currentName = as[1];
    }

    // 结束攻击回合
    private void endAttackTurn() {
        if(tileData[currentUnit] != 2)
            return;
        // The old cell is cleared before setPath and re-packed at the selected cell afterward, so
        // the unit occupies only one cell.
        if(units[currentUnit].stats[attackerIndex][16] == 2 && isFrameReady(5)) {
            mapView.setCellPacked(units[currentUnit].stats[attackerIndex][1], units[currentUnit].stats[attackerIndex][2], 0, 31);
            units[currentUnit].setPath(attackerIndex, attackPathB);
            attackPathA = null;
            attackPathB = null;
            mapView.walkable = null;
            mapView.setCellPacked(mapView.selRow, mapView.selCol, currentUnit, attackerIndex);
        }
        if(units[currentUnit].stats[attackerIndex][16] == 0 && !advanceStage()) {
            Game.state = 14;
            scrollCol++;
        }
    }

    // 清空路径缓存
    private void clearPaths2() {
        for(int i = 0; i < pathCache.length; i++) {
            for(int j = 0; j < pathCache[i].length; j++)
                pathCache[i][j] = -1;

        }
    }

    // 更新AI机器人行为
    private void updateRobotAi()
    {
        if(tileData[currentUnit] != 2)
            return;
        switch(focusMode) {
        case 0: // '\0'
            moveRows = null;
            pathBlocked = false;
            resetAttackResult();
            focusMode = 2;
            break;

        case 1: // '\001'
            boolean flag = false;
            boolean flag1 = false;
            byte byte0 = 0;
            do {
                if(byte0 >= cellTypes.length)
                    break;
                // Only cells owned by the current side count. A cell whose high bits are a
                // multiple of 10 sets flag.
                if(cellTypes[byte0] == currentUnit) {
                    int i = mapView.getCellHighBits(cellPositions[byte0][0], cellPositions[byte0][1]);
                    if(i % 10 == 0)
                        flag = true;
                }
                byte0++;
            } while(true);
            if(flag) {
                for(int j = 0; j < groupMap[currentUnit].length; j++) {
                    // Skips entries whose cost in spriteData.values exceeds the side's remaining
                    // attackValues. The first affordable entry decides flag1.
                    if(attackValues[currentUnit] < spriteData.values[groupMap[currentUnit][j]])
                        continue;
                    if(tryAction(currentUnit, false))
                        flag1 = true;
                    else
                        flag1 = false;
                    break;
                }

            }
            if(flag1) {
                pathCache[currentUnit] = level.pickTarget(currentUnit);
                // A target cell whose low value is under 30 abandons this step and moves on to
                // planning.
                if(mapView.getCellLow(pathCache[currentUnit][2], pathCache[currentUnit][3]) < 30) {
                    focusMode = 2;
                    break;
                }
                if(!isTileClear(pathCache[currentUnit][2], pathCache[currentUnit][3])) {
                    unitsLeft = groupMap[currentUnit][pathCache[currentUnit][0]];
                    mapView.centerView(pathCache[currentUnit][2], pathCache[currentUnit][3]);
                    if(tryMoveUnit()) {
                        focusMode = 4;
                        // The cost is deducted only when the move actually starts, and the plan
                        // slot is then cleared with -1.
                        attackValues[currentUnit] -= spriteData.values[groupMap[currentUnit][pathCache[currentUnit][0]]];
                        pathCache[currentUnit][0] = -1;
                    }
                }
            } else {
                focusMode = 2;
            }
            break;

        case 2: // '\002'
            pathRows = level.planActions(currentUnit, attackerIndex);
            scrollCol = 0;
            focusMode = 3;
            break;

        case 3: // '\003'
            // Each planned row begins with an action code: 0 move, 1 attack, 2 to 4 change the
            // selected cell's owner, 5 end of this unit's plan. scrollCol steps through the rows.
            switch(pathRows[scrollCol][0]) {
            case 0: // '\0'
                if(isFrameReady(7)) {
                    attackPathA = computeRange(units[currentUnit].stats[attackerIndex][1], units[currentUnit].stats[attackerIndex][2], units[currentUnit].stats[attackerIndex][14], 1, 10);
                    attackPathB = mapView.findPath(units[currentUnit].stats[attackerIndex][1], units[currentUnit].stats[attackerIndex][2], pathRows[scrollCol][1], pathRows[scrollCol][2]);
                    mapView.centerView(pathRows[scrollCol][1], pathRows[scrollCol][2]);
                    if(!pathBlocked)
                        mapView.setCellPacked(units[currentUnit].stats[attackerIndex][1], units[currentUnit].stats[attackerIndex][2], 0, 31);
                    Game.state = 31;
                }
                break;

            case 1: // '\001'
                activeUnit = pathRows[scrollCol][2];
                targetUnit = pathRows[scrollCol][3];
                cameraRow = currentUnit;
                cameraCol = attackerIndex;
                prepareTargets();
                resetKeyDelay(units[activeUnit].stats[targetUnit][1]);
                stageIndex = pathRows[scrollCol][1];
                // The attack needs enough of stat 9 to cover the cost in column 10. The cost is
                // deducted only when GameState.flags[2] is 1.
                if(units[currentUnit].stats[attackerIndex][9] >= input.codes[stageIndex][10]) {
                    if(GameState.flags[2] == 1)
                        units[currentUnit].stats[attackerIndex][9] -= input.codes[stageIndex][10];
                    moveRows = mapView.buildRadiusOffsets(units[currentUnit].stats[attackerIndex][1], units[currentUnit].stats[attackerIndex][2], input.codes[stageIndex][5], input.codes[stageIndex][4] - 1);
                    mapView.centerView(units[activeUnit].stats[targetUnit][1], units[activeUnit].stats[targetUnit][2]);
                    Game.state = 21;
                }
                scrollCol++;
                break;

            case 2: // '\002'
                int k = mapView.selRow;
                int k1 = mapView.selCol;
                int i2 = mapView.getCellValue(k, k1);
                // The ones digit of a cell value is kept, and only the tens part is replaced. For
                // example, 23 becomes 53 here.
                byte byte1 = (byte)(i2 % 10);
                mapView.setCellValue(k, k1, 50 + byte1);
                for(int k2 = 0; k2 < cellPositions.length; k2++)
                    if(k == cellPositions[k2][0] && k1 == cellPositions[k2][1])
                        cellTypes[k2] = -1;

                if(byte1 == 0)
                    mapView.setLayoutByte(k, k1, fxTable[5][0]);
                else
                    mapView.setLayoutByte(k, k1, fxTable[5][1]);
                units[currentUnit].stats[attackerIndex][16] = 3;
                scrollCol++;
                break;

            case 3: // '\003'
                int l = mapView.selRow;
                int i1 = mapView.selCol;
                int j2 = mapView.getCellValue(l, i1);
                byte byte2 = (byte)(j2 % 10);
                mapView.setCellValue(l, i1, 40 + byte2);
                for(int l2 = 0; l2 < cellPositions.length; l2++)
                    if(l == cellPositions[l2][0] && i1 == cellPositions[l2][1])
                        cellTypes[l2] = currentUnit;

                if(byte2 == 0)
                    mapView.setLayoutByte(l, i1, fxTable[4][0]);
                else
                    mapView.setLayoutByte(l, i1, fxTable[4][1]);
                units[currentUnit].stats[attackerIndex][16] = 3;
                scrollCol++;
                break;

            case 4: // '\004'
                int j = mapView.selRow;
                int j1 = mapView.selCol;
                int k2 = mapView.getCellValue(j, j1);
                byte byte3 = (byte)(k2 % 10);
                // The tens digit becomes the side index. For side 2 with ones digit 3, the value
                // becomes 23.
                mapView.setCellValue(j, j1, currentUnit * 10 + byte3);
                for(int i3 = 0; i3 < cellPositions.length; i3++)
                    if(j == cellPositions[i3][0] && j1 == cellPositions[i3][1])
                        cellTypes[i3] = currentUnit;

                if(byte3 == 0)
                    mapView.setLayoutByte(j, j1, fxTable[currentUnit][0]);
                else
                    mapView.setLayoutByte(j, j1, fxTable[currentUnit][1]);
                units[currentUnit].stats[attackerIndex][16] = 3;
                scrollCol++;
                break;

            case 5: // '\005'
                Game.triggerKind = 8;
                if(checkTriggers()) {
                    Game.state = 33;
                    break;
                }
                Game.triggerKind = 12;
                if(checkTriggers()) {
                    Game.state = 33;
                    break;
                }
                Game.triggerKind = 7;
                if(checkTriggers()) {
                    Game.state = 33;
                    break;
                }
                // Once the end delay passes, the path cache is cleared and the next side or unit
                // takes over. focusMode 0 restarts the cycle for that side or unit.
                if(isFrameReady(10)) {
                    clearPaths2();
                    if(advanceToNextUnit()) {
                        nextUnit();
                        System.gc();
                        Game.state = 18;
                    }
                    resetSelection();
                    focusMode = 0;
                    break;
                }
                // Stat 0 of -1 marks a unit that is gone. Its cell is cleared and stat 16 is set
                // to -1 instead of 3.
                if(units[currentUnit].stats[attackerIndex][0] != -1) {
                    mapView.centerView(units[currentUnit].stats[attackerIndex][1], units[currentUnit].stats[attackerIndex][2]);
                    mapView.setCellPacked(units[currentUnit].stats[attackerIndex][1], units[currentUnit].stats[attackerIndex][2], currentUnit, attackerIndex);
                    units[currentUnit].stats[attackerIndex][16] = 3;
                } else {
                    mapView.setCellPacked(units[currentUnit].stats[attackerIndex][1], units[currentUnit].stats[attackerIndex][2], 0, 31);
                    units[currentUnit].stats[attackerIndex][16] = -1;
                }
                break;
            }
            break;

        case 4: // '\004'
            if(isFrameReady(8))
                focusMode = 2;
            break;
        }
    }

    // 镜头跟随单位，战斗结束后检查触发条件
    private void updateSelection()
    {
        // Keeps the camera on the unit picked by evadeRate and counterRate. The triggers are
        // checked once battleOver is set, in the order 8, 12 and then 7.
        mapView.centerView(units[evadeRate].stats[counterRate][1], units[evadeRate].stats[counterRate][2]);
        if(battleOver) {
            resetAttackResult();
            battleOver = false;
            Game.triggerKind = 8;
            byte byte0;
            if(checkTriggers())
                byte0 = 33;
            else {
                Game.triggerKind = 12;
                if(checkTriggers())
                    byte0 = 33;
                else {
                    Game.triggerKind = 7;
                    if(checkTriggers())
                        byte0 = 33;
                    else {
                        advanceToNextUnit();
                        byte0 = 14;
                    }
                }
            }
            Game.state = byte0;
        }
    }

    // 播放爆炸动画，结束后移除单位
    private void finishMove() {
        if(isFrameReady(5)) {
            // Steps the explosion through boomCount frames, one every 5 ticks, before the unit is
            // removed.
            if(phase2 < boomCount - 1) {
                phase2++;
                return;
            }
            effectImages = null;
            phase2 = 0;
            units[errorUnit].clearSlot(attackPower);
            mapView.setCellPacked(units[errorUnit].stats[attackPower][1], units[errorUnit].stats[attackPower][2], 0, 31);
            // Counts the loss against the side that lost the unit.
            robotMoves[errorUnit]++;
            // If gainExperience returns true, the state is left unchanged here.
            if(!gainExperience()) {
                Game.triggerKind = 7;
                byte byte0;
                if(checkTriggers())
                    byte0 = 33;
                else {
                    if(tileData[currentUnit] == 1)
                        advanceToNextUnit();
                    byte0 = 14;
                }
                Game.state = byte0;
            }
        }
    }

    // 开始移动动作
    private void beginAction() {
        // Waits until the current unit has stopped moving. Only tile type 1 plans its moves here.
        if(!units[currentUnit].moving) {
            if(tileData[currentUnit] == 1) {
                if(advanceStage())
                    return;
                Game.state = 21;
                resetSelection();
                planMoves(currentUnit, attackerIndex, true);
            }
        }
    }

    // 处理战斗演出结果
    private void handleCommand()
    {
        byte byte0;
        // With GameState.flags[2] at 0 only the battle scene is awaited, and state 35 follows.
        // Otherwise the battle engine's result code drives the next step.
        if(GameState.flags[2] == 0) {
            if(!battleScene.isDone())
                return;
            byte0 = 35;
        } else {
            switch(battleEngine.advance()) {
            case 0: // '\0'
                units[currentUnit].stats[attackerIndex][16] = 3;
                resetSelection();
                if(!gainExperience()) {
                    Game.triggerKind = 8;
                    if(checkTriggers())
                        byte0 = 33;
                    else {
                        Game.triggerKind = 12;
                        if(checkTriggers())
                            byte0 = 33;
                        else {
                            Game.triggerKind = 7;
                            if(checkTriggers())
                                byte0 = 33;
                            else
                            if(tileData[currentUnit] == 1) {
                                advanceToNextUnit();
                                byte0 = 14;
                            } else {
                                byte0 = 14;
                            }
                        }
                    }
                } else {
                    return;
                }
                break;

            // Result 5 keeps the camera on the unit at the engine's current queue position, with
            // the state unchanged.
            case 5: // '\005'
                mapView.centerView(units[battleEngine.sideQueue[battleEngine.queuePos]].stats[battleEngine.slotQueue[battleEngine.queuePos]][1], units[battleEngine.sideQueue[battleEngine.queuePos]].stats[battleEngine.slotQueue[battleEngine.queuePos]][2]);
                return;

            default:
                return;

            // Result 6 records the destroyed unit and slot for finishMove in state 45.
            case 6: // '\006'
                units[currentUnit].stats[attackerIndex][16] = 3;
                errorUnit = (byte)battleEngine.activeUnit;
                attackPower = (byte)battleEngine.activeSlot;
                byte0 = 45;
                break;
            }
        }
        Game.state = byte0;
    }
}
