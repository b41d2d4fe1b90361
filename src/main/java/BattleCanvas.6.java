import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends Canvas implements Runnable {
    public int mode;
    public int subMode;
    public int[] params;
    public byte[] byteParams;
    public int[] values;
    public int[] extraValues;
    public byte menuIndex;
    public byte subMenuIndex;
    public byte phase2;
    public byte turnCount;
    public boolean[] enabledFlags;
    public byte[] byteValues;
    public Image[] unitImages;
    public Image[] effectImages;
    public Image[] effectImages2;
    public MapView mapView;
    public Dialog dialog;
    public InfoPanel infoPanel;
    public StatusView statusView;
    public DataParser battleData;
    public UnitGroup[] units;
    public int[][] choiceTable;
    public int activeA;
    public int[][] actionQueue;
    public int actionCount;
    public int[][] itemTable;
    public int activeB;
    public int[][] blockGrid;
    public int actionCount2;
    public boolean[] canAttack;
    public boolean[] firedB;
    public boolean[] activeFlags;
    public int[] effectIds;
    public int[] newPosition;
    private byte activeUnit;
    private byte targetUnit;
    public byte boomCount;
    private byte lastSelected;
    private int scoreTotal;
    private int rewardAmount;
    private int[] actionSteps;
    private byte rewardKind;
    private int actionMode;
    private int[] robotMoves;
    private int[] counters;
    private int turnLimit;
    private boolean fogEnabled;
    public boolean audioOn;
    private byte cameraRow;
    private byte cameraCol;

    // Runs one step of the current scripted action; returns true once the action has finished.
    private boolean runEventStep() {
        // The queued action's field 3 picks the step builder: 0 builds mode 1, 1 builds mode 2,
        // anything else builds mode 0. The list is built only while actionSteps is null, so a
        // finished action must reset it to null before the next one starts.
        if (this.actionQueue[this.actionCount - 1][3] == 0) {
            if (this.actionSteps == null) {
                this.actionSteps = buildSteps(1);
                this.scoreTotal = 0;
            }
        } else if (this.actionQueue[this.actionCount - 1][3] == 1) {
            if (this.actionSteps == null) {
                // The result is not stored here, so actionSteps stays null after this call and the
                // switch below reads a null array.
                buildSteps(2);
                this.scoreTotal = 0;
            }
        } else if (this.actionSteps == null) {
            this.actionSteps = buildSteps(0);
            this.scoreTotal = 0;
        }
        // scoreTotal is the cursor into actionSteps. Each case advances it only when its animation
        // is done, so one call runs at most one frame of one step.
        switch (this.actionSteps[this.scoreTotal]) {
            case 0:
                if (!loadAppearSprites(false)) {
                    break;
                } else {
                    return true;
                }
            case 1:
                if (!isFrameReady(3)) {
                    break;
                } else if (this.effectImages != null) {
                    // rewardKind counts explosion frames. When it reaches boomCount, the sprites
                    // and step list are dropped so the next action rebuilds them.
                    this.rewardKind = (byte) (this.rewardKind + 1);
                    if (this.rewardKind == this.boomCount) {
                        this.rewardKind = (byte) 0;
                        this.effectImages = null;
                        this.unitImages = null;
                        this.actionSteps = null;
                        // Only mode 1 empties the target slot and writes 0 and 31 to its map cell.
                        // The slot is cleared before its row and column are read, so those
                        // coordinates come from the cleared entry.
                        if (this.actionMode == 1) {
                            this.units[this.actionQueue[this.actionCount - 1][5]].clearSlot(this.actionQueue[this.actionCount - 1][6]);
                            this.mapView.setCellPacked(this.units[this.actionQueue[this.actionCount - 1][5]].stats[this.actionQueue[this.actionCount - 1][6]][1], this.units[this.actionQueue[this.actionCount - 1][5]].stats[this.actionQueue[this.actionCount - 1][6]][2], 0, 31);
                        }
                        return true;
                    }
                    break;
                } else {
                    // The explosion frames load on the first pass through this step, and nothing
                    // is drawn or counted until the next call. A frame that fails to load stays
                    // null and is still indexed when drawn.
                    this.effectImages = new Image[this.boomCount];
                    for (int i = 0; i < this.effectImages.length; i++) {
                        try {
                            this.effectImages[i] = ResourceLoader.instance.loadImage(new StringBuffer().append("/boom/").append(i).append(".bin").toString());
                        } catch (IOException e2) {
                            System.out.println("机甲爆炸图片 异常");
                            e2.printStackTrace();
                        }
                    }
                    break;
                }
            case 2:
                this.unitImages = null;
                this.actionSteps = null;
                return true;
            case 4:
            case 5:
                // Steps 4 and 5 are the same three-frame slash. rewardKind goes 0, 1, 2, and on
                // the third ready tick it resets and the cursor moves on. This matches the three
                // effectImages2 frames drawn for them.
                if (isFrameReady(3)) {
                    this.rewardKind = (byte) (this.rewardKind + 1);
                    if (this.rewardKind == 3) {
                        this.scoreTotal++;
                        this.rewardKind = (byte) 0;
                    }
                }
                break;
            case 6:
                if (isFrameReady(3)) {
                    this.rewardKind = (byte) (this.rewardKind + 1);
                    // Stat 18 of the target is set to 1 for the three frames of this step and
                    // cleared on the last one. It must go back to 0 before the cursor advances, or
                    // the flag stays set.
                    this.units[this.actionQueue[this.actionCount - 1][5]].stats[this.actionQueue[this.actionCount - 1][6]][18] = 1;
                    if (this.rewardKind == 3) {
                        this.units[this.actionQueue[this.actionCount - 1][5]].stats[this.actionQueue[this.actionCount - 1][6]][18] = 0;
                        this.scoreTotal++;
                        this.rewardKind = (byte) 0;
                    }
                }
                break;
            case 7:
                // In mode 0 with field 3 other than 2, and in mode 1, the search starts from the
                // target unit's row and column, stats 1 and 2. Otherwise fields 5 and 6 are used
                // directly as a row and column. The result is stored for step 8 to use when it
                // places the unit.
                this.newPosition = findNearestEnemy((this.actionMode == 0 && this.actionQueue[this.actionCount - 1][3] != 2) || this.actionMode == 1 ? this.units[this.actionQueue[this.actionCount - 1][5]].stats[this.actionQueue[this.actionCount - 1][6]][1] : this.actionQueue[this.actionCount - 1][5], (this.actionMode == 0 && this.actionQueue[this.actionCount - 1][3] != 2) || this.actionMode == 1 ? this.units[this.actionQueue[this.actionCount - 1][5]].stats[this.actionQueue[this.actionCount - 1][6]][2] : this.actionQueue[this.actionCount - 1][6]);
                // With field 3 equal to 2, the view centers on fields 5 and 6 as map coordinates.
                // Otherwise it centers on the acting unit, taken from fields 1 and 2.
                this.mapView.centerView(this.actionQueue[this.actionCount - 1][3] == 2 ? this.actionQueue[this.actionCount - 1][5] : this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][1], this.actionQueue[this.actionCount - 1][3] == 2 ? this.actionQueue[this.actionCount - 1][6] : this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][2]);
                this.scoreTotal++;
                break;
            case 8:
                if (this.unitImages == null) {
                    this.unitImages = new Image[5];
                    for (int i3 = 0; i3 < this.unitImages.length; i3++) {
                        try {
                            this.unitImages[i3] = ResourceLoader.instance.loadImage(new StringBuffer().append("/").append(this.effectIds[i3]).append(".bin").toString());
                        } catch (IOException e3) {
                            System.out.println("imgAppear error");
                            e3.printStackTrace();
                        }
                    }
                }
                // phase2 runs over the five vanish frames and stops on the last one, index 4. Only
                // then does the unit leave its old cell.
                if (this.phase2 < this.unitImages.length - 1) {
                    if (isFrameReady(2)) {
                        this.phase2++;
                        this.mapView.centerView(this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][1], this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][2]);
                    }
                    break;
                } else {
                    this.scoreTotal++;
                    this.phase2 = (byte) 0;
                    // Stat 0 of the acting unit is saved before clearSlot so step 9 can restore it
                    // once the unit reappears.
                    this.rewardAmount = this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][0];
                    this.units[this.actionQueue[this.actionCount - 1][1]].clearSlot(this.actionQueue[this.actionCount - 1][2]);
                    // The old cell is cleared using the unit's position before the move. The
                    // position is then set to newPosition, and pixels are tile times size, for
                    // example row 3 with 24-pixel tiles gives 72.
                    this.mapView.setCellPacked(this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][1], this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][2], 0, 31);
                    this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][1] = this.newPosition[0];
                    this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][2] = this.newPosition[1];
                    this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][3] = this.newPosition[0] * MapView.tileHeight;
                    this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][4] = this.newPosition[1] * MapView.tileWidth;
                    this.mapView.centerView(this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][1], this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][2]);
                    break;
                }
            case 9:
                if (this.unitImages == null) {
                    this.unitImages = new Image[5];
                    for (int i4 = 0; i4 < this.unitImages.length; i4++) {
                        try {
                            this.unitImages[i4] = ResourceLoader.instance.loadImage(new StringBuffer().append("/").append(this.effectIds[i4]).append(".bin").toString());
                        } catch (IOException e4) {
                            System.out.println("imgAppear error");
                            e4.printStackTrace();
                        }
                    }
                }
                // Unlike step 8, this reverse animation moves one frame on every call without
                // waiting on isFrameReady.
                if (this.phase2 < this.unitImages.length - 1) {
                    this.phase2++;
                    this.mapView.centerView(this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][1], this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][2]);
                    break;
                } else {
                    this.phase2 = (byte) 0;
                    // Restoring the saved stat 0 and writing the unit and slot indices into its
                    // new cell puts the unit back on the map at newPosition.
                    this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][0] = this.rewardAmount;
                    this.mapView.setCellPacked(this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][1], this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][2], this.actionQueue[this.actionCount - 1][1], this.actionQueue[this.actionCount - 1][2]);
                    this.scoreTotal++;
                    break;
                }
        }
        return false;
    }

    // Builds the step list of the current action for the given mode.
    private int[] buildSteps(int mode) {
        // Mode 1 changes stats as soon as the steps are built, before any animation plays. Stat 1
        // of the actor gains field 7, and stat 0 of the target gains field 8.
        this.actionMode = mode;
        this.rewardKind = (byte) 0;
        if (mode == 1) {
            this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][1] = this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][1] + this.actionQueue[this.actionCount - 1][7];
            this.units[this.actionQueue[this.actionCount - 1][5]].stats[this.actionQueue[this.actionCount - 1][6]][0] = this.units[this.actionQueue[this.actionCount - 1][5]].stats[this.actionQueue[this.actionCount - 1][6]][0] + this.actionQueue[this.actionCount - 1][8];
            // Field 4 picks the slash step: 0 gives step 4, and any other value gives 5. The last
            // step comes from field 9 of the queued action.
            this.lastSelected = this.actionQueue[this.actionCount - 1][4] == 0 ? (byte) 4 : (byte) 5;
            return new int[]{7, 8, 9, this.lastSelected, 6, this.actionQueue[this.actionCount - 1][9]};
        } else if (mode == 2) {
            // Mode 2 has no steps, so any index into this array fails.
            return new int[0];
        } else {
            // Mode 0 runs find, vanish, reappear, and then step 2, which ends the action.
            return new int[]{7, 8, 9, 2};
        }
    }

    private void drawEffect(Graphics graphics) {
        if (this.actionSteps != null) {
            Image currentSprite = null;
            int x = 0;
            int y = 0;
            int anchor = 0;
            switch (this.actionSteps[this.scoreTotal]) {
                case 0:
                case 8:
                case 9:
                    // phase2 can reach the array length only through outside changes, so this
                    // guard skips drawing rather than reading past the end.
                    if (this.unitImages == null || this.phase2 >= this.unitImages.length) {
                        return;
                    }
                    currentSprite = this.unitImages[this.phase2];
                    // The fixed 24 matches the 12-pixel half-tile offset used elsewhere, so the
                    // sprite centers on the selected tile, with anchor 3 as HCENTER|VCENTER.
                    x = this.mapView.selCol * 24 + 12;
                    y = this.mapView.selRow * 24;
                    anchor = 3;
                    break;
                case 1:
                    if (this.actionMode == 1) {
                        if (this.effectImages != null) {
                            // In mode 1 the explosion sits on the target's pixel position, stats 4
                            // and 3, plus a half tile. In mode 2 it sits on fields 6 and 5 times
                            // the tile size.
                            currentSprite = this.effectImages[this.rewardKind];
                            x = this.units[this.actionQueue[this.actionCount - 1][5]].stats[this.actionQueue[this.actionCount - 1][6]][4] + 12;
                            y = this.units[this.actionQueue[this.actionCount - 1][5]].stats[this.actionQueue[this.actionCount - 1][6]][3] + 12;
                            anchor = 3;
                            break;
                        } else {
                            return;
                        }
                    } else if (this.actionMode == 2) {
                        currentSprite = this.effectImages[this.rewardKind];
                        x = this.actionQueue[this.actionCount - 1][6] * MapView.tileWidth + 12;
                        y = this.actionQueue[this.actionCount - 1][5] * MapView.tileHeight + 12;
                        anchor = 3;
                        break;
                    } else {
                        return;
                    }
                default:
                    return;
                case 4:
                case 5:
                    if (this.effectImages2 == null) {
                        this.effectImages2 = new Image[3];
                        for (int i = 0; i < this.effectImages2.length; i++) {
                            try {
                                // The slash frames use three consecutive resource numbers. They
                                // load lazily on first draw and stay cached in effectImages2 for
                                // later actions.
                                this.effectImages2[i] = ResourceLoader.instance.loadImage(new StringBuffer().append("/").append(10170000 + i + 5).append(".bin").toString());
                            } catch (IOException e) {
                                System.out.println("机甲刀光图片 异常");
                                e.printStackTrace();
                            }
                        }
                    }
                    // rewardKind resets to 0 at 3 in runEventStep, so this only skips a frame if
                    // the two get out of step.
                    if (this.rewardKind < this.effectImages2.length) {
                        if (this.actionMode == 1) {
                            currentSprite = this.effectImages2[this.rewardKind];
                            x = this.units[this.actionQueue[this.actionCount - 1][5]].stats[this.actionQueue[this.actionCount - 1][6]][4];
                            y = this.units[this.actionQueue[this.actionCount - 1][5]].stats[this.actionQueue[this.actionCount - 1][6]][3];
                        } else {
                            currentSprite = this.effectImages2[this.rewardKind];
                            x = this.actionQueue[this.actionCount - 1][5] * MapView.tileWidth;
                            y = this.actionQueue[this.actionCount - 1][6] * MapView.tileHeight;
                        }
                        // Anchor 20 is TOP|LEFT, so the slash is drawn from the top-left corner of
                        // the tile rather than centered.
                        anchor = 20;
                        break;
                    } else {
                        return;
                    }
                case 6:
                    return;
            }
            graphics.drawImage(currentSprite, x, y, anchor);
        }
    }

    private void drawOverlay(Graphics graphics) {
        if (this.dialog != null) {
            this.dialog.draw(graphics, Screen.screenWidth, Screen.screenHeight);
        }
    }

    /**
     * The three lists are tried in order: choices, then items, then blocks. A later list is
     * checked only if the earlier ones did not fire. The first list takes its first unfired match,
     * and the other two take their last.
     */
    private boolean checkTriggers() {
        int[][] triggers = (int[][]) null;
        int index = 0;
        int type = 0;
        int i = 0;
        while (true) {
            if (i >= this.canAttack.length) {
                break;
            } else if (!this.canAttack[i] && Screen.stateId == this.choiceTable[i][0]) {
                this.activeA = i;
                index = i;
                type = 0;
                triggers = this.choiceTable;
                break;
            } else {
                i++;
            }
        }
        boolean triggered2 = dispatchTrigger(triggers, index, type);
        if (!triggered2) {
            int[][] triggers2 = (int[][]) null;
            for (int j = 0; j < this.itemTable.length; j++) {
                if (!this.firedB[j] && Screen.stateId == this.itemTable[j][0]) {
                    this.activeB = j;
                    index = j;
                    type = 1;
                    triggers2 = this.itemTable;
                }
            }
            triggered2 = dispatchTrigger(triggers2, index, type);
        }
        if (!triggered2) {
            int[][] triggers3 = (int[][]) null;
            for (int k = 0; k < this.blockGrid.length; k++) {
                if (!this.activeFlags[k] && Screen.stateId == this.blockGrid[k][0]) {
                    this.actionCount2 = k;
                    index = k;
                    type = 2;
                    triggers3 = this.blockGrid;
                }
            }
            return dispatchTrigger(triggers3, index, type);
        }
        return triggered2;
    }

    private boolean dispatchTrigger(int[][] triggers, int index, int listType) {
        if (triggers != null) {
            switch (Screen.stateId) {
                case 0:
                    return checkEmpty(triggers, index);
                case 6:
                    return checkCounter(triggers, index, listType);
                case 7:
                    return checkGrid(triggers, index, listType);
                case 8:
                    return checkPosition(triggers, index, listType);
                case 9:
                    if (this.fogEnabled) {
                        // turnLimit is set once per timed trigger from its turn count, field 3.
                        // For example, on turn 4 with 3 turns, the limit is 6. fogEnabled is then
                        // cleared so later calls keep that limit.
                        this.turnLimit = (triggers[index][3] + this.turnCount) - 1;
                        this.fogEnabled = false;
                    }
                    return checkTimer(triggers, index, listType);
                case 11:
                    return checkPattern(triggers, index, listType);
                case 12:
                    return checkValues(triggers, index, listType);
            }
        }
        return false;
    }

    private boolean checkEmpty(int[][] triggers, int index) {
        return false;
    }

    private boolean checkCounter(int[][] triggers, int index, int listType) {
        boolean canTrigger = false;
        // The threshold is written from the trigger every time, and the trigger fires once that
        // unit's move count reaches it while that unit is the current one.
        this.counters[triggers[index][1]] = triggers[index][2];
        if (this.robotMoves[triggers[index][1]] >= this.counters[triggers[index][1]] && this.currentUnit == triggers[index][1]) {
            canTrigger = true;
        }
        if (canTrigger) {
            markTriggered(triggers, index, listType);
            return true;
        }
        return false;
    }

    private boolean checkGrid(int[][] triggers, int index, int listType) {
        boolean canTrigger = false;
        int skipIndex = -1;
        // Field 1 picks the test on group field 2. Case 0 fires when all 30 slots are empty,
        // meaning stat 0 is -1. Case 1 fires when every listed slot is empty. Case 2 fires when
        // any listed slot is empty. Case 4 fires when every occupied slot is one of the listed
        // ones.
        switch (triggers[index][1]) {
            case 0:
                for (int i = 0; i < 30; i++) {
                    if (this.units[triggers[index][2]].stats[i][0] != -1) {
                        canTrigger = false;
                        break;
                    } else {
                        canTrigger = true;
                    }
                }
                break;
            case 1:
                for (int i2 = 3; i2 < triggers[index].length; i2++) {
                    // In case 1, MAX_VALUE ends the first slot list and starts a second one that
                    // must also be empty. MIN_VALUE ends the lists and starts the action data.
                    if (triggers[index][i2] == Integer.MAX_VALUE) {
                        skipIndex = i2 + 1;
                        canTrigger = false;
                        break;
                    } else if (triggers[index][i2] == Integer.MIN_VALUE) {
                        skipIndex = i2 + 1;
                        break;
                    } else if (this.units[triggers[index][2]].stats[triggers[index][i2]][0] != -1) {
                        canTrigger = false;
                        break;
                    } else {
                        canTrigger = true;
                    }
                }
                if (skipIndex != -1 && triggers[index][skipIndex - 1] != Integer.MIN_VALUE) {
                    for (int i3 = skipIndex; i3 < triggers[index].length; i3++) {
                        if (triggers[index][i3] == Integer.MAX_VALUE || triggers[index][i3] == Integer.MIN_VALUE) {
                            break;
                        } else if (this.units[triggers[index][2]].stats[triggers[index][i3]][0] != -1) {
                            canTrigger = false;
                            break;
                        } else {
                            canTrigger = true;
                        }
                    }
                }
                break;
            case 2:
                for (int i4 = 3; i4 < triggers[index].length && triggers[index][i4] != Integer.MIN_VALUE; i4++) {
                    if (this.units[triggers[index][2]].stats[triggers[index][i4]][0] == -1) {
                        canTrigger = true;
                    }
                }
                break;
            case 4:
                boolean isOccupied = false;
                for (int i5 = 0; i5 < 30; i5++) {
                    if (this.units[triggers[index][2]].stats[i5][0] != -1) {
                        int j = 3;
                        while (true) {
                            if (j >= triggers[index].length) {
                                break;
                            } else if (i5 != triggers[index][j]) {
                                j++;
                            } else {
                                isOccupied = true;
                                break;
                            }
                        }
                        if (!isOccupied) {
                            canTrigger = false;
                            break;
                        }
                    } else {
                        canTrigger = true;
                    }
                }
                break;
        }
        if (canTrigger) {
            markTriggered(triggers, index, listType);
            return true;
        }
        return false;
    }

    private boolean checkPosition(int[][] triggers, int index, int listType) {
        boolean canTrigger = false;
        // Field 5 picks which of the stored unit, target and camera values must match. A -1 in
        // field 2 or field 4 acts as a wildcard in cases 0 and 1.
        switch (triggers[index][5]) {
            case -1:
                if (triggers[index][1] == this.activeUnit && triggers[index][2] == this.targetUnit) {
                    canTrigger = true;
                    break;
                }
                break;
            case 0:
                if (triggers[index][1] == this.cameraRow && (triggers[index][2] == -1 ? triggers[index][3] == this.activeUnit && triggers[index][4] == this.targetUnit : triggers[index][2] == this.cameraCol && ((triggers[index][3] == this.activeUnit && triggers[index][4] == this.targetUnit) || (triggers[index][3] == this.activeUnit && triggers[index][4] == -1)))) {
                    canTrigger = true;
                }
                break;
            case 1:
                if (triggers[index][3] == this.activeUnit) {
                    canTrigger = triggers[index][4] == -1 ? triggers[index][1] == this.currentUnit && triggers[index][2] == this.attackerIndex : triggers[index][4] == this.targetUnit && ((triggers[index][1] == this.currentUnit && triggers[index][2] == this.attackerIndex) || (this.choiceTable[index][1] == this.currentUnit && this.choiceTable[index][2] == -1));
                    break;
                }
                break;
            case 2:
                if (triggers[index][1] == this.currentUnit && triggers[index][3] == this.activeUnit) {
                    canTrigger = true;
                    break;
                }
                break;
        }
        if (canTrigger) {
            markTriggered(triggers, index, listType);
            return true;
        }
        return false;
    }

    private boolean checkTimer(int[][] triggers, int index, int listType) {
        boolean timeOut = false;
        boolean teamWiped = false;
        // The mode is read from the row at activeA, not from the given index. Once the turn passes
        // turnLimit, the trigger fires as a timeout. Before that, the loss check can send the
        // screen to state 7 without marking it fired.
        switch (triggers[this.activeA][1]) {
            case 1:
                if (this.turnCount <= this.turnLimit) {
                    int i = 4;
                    while (true) {
                        if (i < triggers[index].length && triggers[index][i] != Integer.MIN_VALUE) {
                            if (this.units[triggers[index][2]].stats[triggers[index][i]][0] == -1) {
                                teamWiped = true;
                                break;
                            } else {
                                i++;
                            }
                        } else {
                            break;
                        }
                    }
                } else {
                    timeOut = true;
                    break;
                }
                break;
            case 2:
                if (this.turnCount <= this.turnLimit) {
                    int i2 = 4;
                    while (i2 < triggers[index].length && this.units[triggers[index][2]].stats[triggers[index][i2]][0] == -1) {
                        teamWiped = true;
                        i2++;
                    }
                    break;
                } else {
                    timeOut = true;
                    break;
                }
            case 3:
                if (this.turnCount <= this.turnLimit) {
                    for (int i3 = 0; i3 < 30 && this.units[triggers[index][2]].stats[i3][0] == -1; i3++) {
                        teamWiped = true;
                    }
                    break;
                } else {
                    timeOut = true;
                    break;
                }
        }
        if (timeOut) {
            // fogEnabled is set again so the next timed trigger recomputes its own limit.
            this.fogEnabled = true;
            markTriggered(triggers, index, listType);
            return true;
        } else if (teamWiped) {
            this.fogEnabled = true;
            Screen.nextState = 7;
            return true;
        } else {
            return false;
        }
    }

    private boolean checkPattern(int[][] triggers, int index, int listType) {
        boolean matched = false;
        int separatorIndex = 0;
        // The first -1 from field 3 onward splits the slot list from the coordinate pairs that
        // follow. If there is no -1, separatorIndex stays 0 and no slot is tested.
        int i = 3;
        while (true) {
            if (i >= triggers[index].length) {
                break;
            } else if (triggers[index][i] == -1) {
                separatorIndex = i;
                break;
            } else {
                i++;
            }
        }
        switch (triggers[index][1]) {
            case 1:
                for (int i2 = 3; i2 < separatorIndex; i2++) {
                    int j = separatorIndex + 1;
                    while (true) {
                        if (j >= triggers[index].length - 1) {
                            break;
                        }
                        int j2 = j + 1;
                        // Case 1 compares stat 1 with both values of each pair. Case 2 matches a
                        // row and column pair, and any listed unit on any listed pair is enough.
                        if (this.units[triggers[index][2]].stats[triggers[index][i2]][1] != triggers[index][j] || this.units[triggers[index][2]].stats[triggers[index][i2]][1] != triggers[index][j2]) {
                            matched = false;
                            break;
                        } else {
                            j = j2 + 1;
                            matched = true;
                        }
                    }
                    if (!matched) {
                        break;
                    }
                }
                break;
            case 2:
                for (int i3 = 3; i3 < separatorIndex; i3++) {
                    int j3 = separatorIndex + 1;
                    while (true) {
                        if (j3 >= triggers[index].length - 1) {
                            break;
                        } else if (this.units[triggers[index][2]].stats[triggers[index][i3]][1] != triggers[index][j3] || this.units[triggers[index][2]].stats[triggers[index][i3]][2] != triggers[index][j3 + 1]) {
                            j3 += 2;
                        } else {
                            matched = true;
                            break;
                        }
                    }
                    if (matched) {
                        break;
                    }
                }
        }
        if (matched) {
            // A matched pattern turns audio off before the trigger's actions load.
            this.audioOn = false;
            markTriggered(triggers, index, listType);
            return true;
        }
        return false;
    }

    private boolean checkValues(int[][] triggers, int index, int listType) {
        boolean allMet = false;
        int rangeEnd = 0;
        int i = 2;
        while (true) {
            if (i >= triggers[index].length) {
                break;
            } else if (triggers[index][i] == -1) {
                rangeEnd = i;
                break;
            } else {
                i++;
            }
        }
        int conditionCount = 0;
        // Fields from 2 up to the first -1 are slot numbers. After the -1 come the operator (0 for
        // greater, 1 for less, 2 for equal, 3 for not equal), the threshold, and the stat column.
        // For example, 2, 5, -1, 0, 30, 1 needs slots 2 and 5 to have stat 1 above 30.
        int requiredCount = rangeEnd - 2;
        for (int i2 = 2; i2 < rangeEnd; i2++) {
            if (triggers[index][rangeEnd + 2] >= 0) {
                switch (triggers[index][rangeEnd + 1]) {
                    case 0:
                        if (this.units[triggers[index][1]].stats[triggers[index][i2]][triggers[index][rangeEnd + 3]] > triggers[index][rangeEnd + 2]) {
                            conditionCount++;
                            break;
                        } else {
                            break;
                        }
                    case 1:
                        if (this.units[triggers[index][1]].stats[triggers[index][i2]][triggers[index][rangeEnd + 3]] < triggers[index][rangeEnd + 2]) {
                            conditionCount++;
                            break;
                        } else {
                            break;
                        }
                    case 2:
                        if (this.units[triggers[index][1]].stats[triggers[index][i2]][triggers[index][rangeEnd + 3]] == triggers[index][rangeEnd + 2]) {
                            conditionCount++;
                            break;
                        } else {
                            break;
                        }
                    case 3:
                        if (this.units[triggers[index][1]].stats[triggers[index][i2]][triggers[index][rangeEnd + 3]] != triggers[index][rangeEnd + 2]) {
                            conditionCount++;
                            break;
                        } else {
                            break;
                        }
                }
            } else {
                // A negative threshold is a percentage of the stat 14 columns further on. For
                // example, -50 with a maximum of 80 compares stat times 100 with 4000, so the stat
                // is tested against 40.
                switch (triggers[index][rangeEnd + 1]) {
                    case 0:
                        if (this.units[triggers[index][1]].stats[triggers[index][i2]][triggers[index][rangeEnd + 3]] * 100 > (-(this.units[triggers[index][1]].stats[triggers[index][i2]][triggers[index][rangeEnd + 3] + 14] * triggers[index][rangeEnd + 2]))) {
                            conditionCount++;
                            break;
                        } else {
                            break;
                        }
                    case 1:
                        if (this.units[triggers[index][1]].stats[triggers[index][i2]][triggers[index][rangeEnd + 3]] * 100 < (-(this.units[triggers[index][1]].stats[triggers[index][i2]][triggers[index][rangeEnd + 3] + 14] * triggers[index][rangeEnd + 2]))) {
                            conditionCount++;
                            break;
                        } else {
                            break;
                        }
                    case 2:
                        if (this.units[triggers[index][1]].stats[triggers[index][i2]][triggers[index][rangeEnd + 3]] * 100 == (-(this.units[triggers[index][1]].stats[triggers[index][i2]][triggers[index][rangeEnd + 3] + 14] * triggers[index][rangeEnd + 2]))) {
                            conditionCount++;
                            break;
                        } else {
                            break;
                        }
                    case 3:
                        if (this.units[triggers[index][1]].stats[triggers[index][i2]][triggers[index][rangeEnd + 3]] * 100 != (-(this.units[triggers[index][1]].stats[triggers[index][i2]][triggers[index][rangeEnd + 3] + 14] * triggers[index][rangeEnd + 2]))) {
                            conditionCount++;
                            break;
                        } else {
                            break;
                        }
                }
            }
            // The check sits inside the loop but can pass only after the last slot is counted,
            // because every slot has to meet the condition.
            if (conditionCount == requiredCount) {
                allMet = true;
            }
            if (allMet) {
                markTriggered(triggers, index, listType);
                return true;
            }
        }
        return false;
    }

    // Marks the trigger as fired and loads the actions listed after its Integer.MIN_VALUE separator.
    private void markTriggered(int[][] triggers, int index, int listType) {
        boolean done = false;
        switch (listType) {
            case 0:
                this.canAttack[index] = true;
                done = true;
                break;
            case 1:
                this.firedB[index] = true;
                done = true;
                break;
            case 2:
                this.activeFlags[index] = true;
                done = true;
                break;
        }
        if (done) {
            int[] keepLabel = (int[]) null;
            int idx = 0;
            // Everything after MIN_VALUE is copied out as the action label list. For example, with
            // a length of 10 and MIN_VALUE at 6, three values are copied. With no separator,
            // keepLabel stays null.
            int eventStart = triggers[index].length;
            for (int i = 0; i < triggers[index].length; i++) {
                if (triggers[index][i] == Integer.MIN_VALUE) {
                    eventStart = i;
                    keepLabel = new int[(triggers[index].length - i) - 1];
                } else if (i > eventStart) {
                    int idx2 = idx + 1;
                    keepLabel[idx] = triggers[index][i];
                    idx = idx2;
                }
            }
            // Loading replaces the whole action queue, so any actions still waiting are dropped.
            this.actionQueue = this.battleData.load("/10090000.bin", 0, keepLabel, "[", "]");
        }
    }
}
