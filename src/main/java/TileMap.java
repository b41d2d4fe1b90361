/*
 * Keeps a grid of per-cell values and draws the visible part of it, with a blinking selection
 * sprite, smooth scrolling, table lookups per cell and helpers for paths and distance rings.
 * cellData holds 1-based indices that pick both a cell's tile image and its entryTable row. onKey
 * moves the selection and presets target pixels and offsets. Each advanceStep call then moves
 * drawX/drawY and offsetX/offsetY toward those targets by moveSpeed, and onKey ignores map keys
 * until both have arrived. paintMap, paintCursorSprite and paintStatusBar draw from this shared
 * view state, and Screen.state decides which branches run.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    /**
     * Static, so the size from the most recently built TileMap applies to every instance.
     */
    public static int tileWidth;
    public static int tileHeight;

    public int rowCount;
    public int colCount;

    /**
     * Row-major, indexed by row * colCount + col.
     */
    private byte[] cellData;
    public byte[][] layout;
    /**
     * Rows are chosen by a cell value minus one; the getters below read columns 3 to 8.
     */
    public short[][] entryTable;
    /**
     * Row-major like cellData, and null until a caller assigns it; findPath reads it to choose
     * each step.
     */
    public int[] visitOrder;
    public boolean[][] walkable;

    // Packed per-cell data: high byte is a value, bits 6-7 a type, bits 0-5 a low value.
    public short[][] cellFlags;

    /**
     * Map row and column shown at the top-left of the visible grid.
     */
    public int viewRow = 0;
    public int viewCol = 0;
    private int visibleRows;
    private int visibleCols;

    /**
     * Set to 1 by each map key and cleared by stepMove once drawX/drawY reaches the target pixel.
     */
    public byte moving;
    /**
     * Stays 1 while stepToTarget is still sliding offsetX/offsetY toward targetX/targetY.
     */
    public byte animating;
    /**
     * 1 to 4 for up, down, left, right; while it is still 0, advanceStep moves nothing.
     */
    private byte moveDir;
    public int offsetX;
    public int offsetY;
    private int originX;
    private int originY;
    private int targetX;
    private int targetY;
    /**
     * Pixels per advanceStep for both the sprite and the map offsets; the full constructor sets it
     * to 8.
     */
    private byte moveSpeed;

    /**
     * Number of paintCursorSprite calls each blink frame is held for.
     */
    private byte frameCount;
    private short tick;

    private int screenW;
    private int screenH;

    public int selCol;
    public int selRow;
    private int targetPixelX;
    private int targetPixelY;

    private int drawX;
    private int drawY;

    private byte frameIndex;
    private Image[] frames;
    private byte cellSize;

    private byte rowSpan;
    private byte colSpan;
    private byte cursorRow;
    private byte cursorCol;
    private short cursorX;
    private short cursorY;

    private Image[] tiles;

    private Image plusSign;
    private Image minusSign;
    private Image digitFont;
    private Image defenseLabel;
    private Image evasionLabel;

    /**
     * findPath fills it from the last slot downward, and -1 marks an unused slot.
     */
    private int[][] pathStack;
    private byte[][] ringCells;

    public TileMap() {
    }

    public TileMap(Image[] tiles, Image[] frames, Image[] labels,
                   int screenW, int screenH,
                   int rowCount, int colCount,
                   byte[] data,
                   short[][] entries,
                   int frameCount,
                   int xOff,
                   int rowSpan, int colSpan,
                   byte[][] flags,
                   byte[][] layout,
                   int viewCol) {
        this.viewCol = viewCol;
        this.layout = layout;
        this.rowSpan = (byte) rowSpan;
        this.colSpan = (byte) colSpan;
        this.moveSpeed = 8;
        this.frameCount = (byte) frameCount;
        this.tiles = tiles;
        this.screenW = screenW;
        this.screenH = screenH;
        // Tile size comes from the first image only.
        tileWidth = tiles[0].getWidth();
        tileHeight = tiles[0].getHeight();
        // Equals screenH / tileHeight when the screen is at least one tile tall; for example, (208
        // - 16) / 16 + 1 gives 13 rows.
        this.visibleRows = (screenH - tileHeight) / tileHeight + 1;
        // Two more columns than fit the width; for example, 176 / 24 + 2 gives 9.
        this.visibleCols = screenW / tileWidth + 2;
        this.frames = frames;
        // When given, labels needs at least five images. With null these images stay null, and
        // paintStatusBar then has nothing to draw them from.
        if (labels != null) {
            this.plusSign = labels[0];
            this.minusSign = labels[1];
            this.digitFont = labels[2];
            this.defenseLabel = labels[3];
            this.evasionLabel = labels[4];
        }
        // Copies data, so later edits to the caller's array don't reach the map.
        initMapData(rowCount, colCount, data);
        this.entryTable = entries;
        this.tick = 0;
    }

    /**
     * Input is ignored while the cursor or the map is still moving, so each move completes before
     * the next one starts. Keys 2, 8, 4 and 6 act as up, down, left and right next to the negative
     * game-key codes.
     */
    public final void onKey(int key) {
        switch (Screen.state) {
            case 14:
            case 31:
                // A key at the map edge still sets moving to 1. The next advanceStep clears it
                // again because the target pixel did not change.
                if (moving == 0 && animating == 0) {
                    switch (key) {
                        case -1:
                        case Canvas.KEY_NUM2:
                            moving = 1;
                            if (selRow > 0) {
                                selRow--;
                                // Past row 6 on a map taller than the view, the sprite stays at
                                // pixel 136 while the map scrolls. offsetY starts at -24 and
                                // updateScrollTarget sets targetY to -8, so stepToTarget slides it
                                // down in two steps of 8.
                                if (selRow >= 7 && visibleRows < rowCount) {
                                    if (selRow < rowCount - 7) {
                                        offsetY = -24;
                                        targetPixelY = 136;
                                        drawY = 136;
                                    } else {
                                        // Near the bottom the view no longer scrolls and the
                                        // sprite moves instead. With rowCount 20, visibleRows 13
                                        // and tileHeight 16, selRow 15 gives (15 - 8) * 16 + 8 =
                                        // 120.
                                        targetPixelY = (selRow - (rowCount - visibleRows + 1)) * tileHeight + 8;
                                    }
                                } else {
                                    offsetY = 0;
                                    // Starts the map 24 pixels above its resting place, so
                                    // stepToTarget slides it toward the targetY that
                                    // updateScrollTarget picks.
                                    if (selRow == 6 && visibleRows < rowCount) {
                                        offsetY = -24;
                                    }
                                    targetPixelY = selRow * tileHeight;
                                }
                            }
                            moveDir = 1;
                            updateScrollTarget();
                            return;
                        case -2:
                        case Canvas.KEY_NUM8:
                            moving = 1;
                            if (selRow < rowCount - 1) {
                                selRow++;
                                if (selRow >= 7 && visibleRows < rowCount) {
                                    // offsetY starts at 16 and slides up to targetY -8 in three
                                    // steps of 8, while the sprite holds at 136.
                                    if (selRow < rowCount - 7) {
                                        offsetY = 16;
                                        targetPixelY = 136;
                                        drawY = 136;
                                    } else {
                                        if (selRow == rowCount - 7) {
                                            offsetY = 16;
                                        }
                                        targetPixelY = (selRow - (rowCount - visibleRows + 1)) * tileHeight + 8;
                                    }
                                } else {
                                    offsetY = 0;
                                    targetPixelY = selRow * tileHeight;
                                }
                            }
                            moveDir = 2;
                            updateScrollTarget();
                            return;
                        case -3:
                        case Canvas.KEY_NUM4:
                            moving = 1;
                            if (selCol > 0) {
                                selCol--;
                                // At column 4, offsetX starts at -24 and slides to targetX 0.
                                // Further in, it starts at -48 and slides to -24. In both cases
                                // targetPixelX and the sprite stay put.
                                if (selCol >= 4 && visibleCols < colCount) {
                                    if (selCol == 4) {
                                        offsetX = -24;
                                    } else if (selCol <= colCount - 7) {
                                        offsetX = -48;
                                    } else {
                                        targetPixelX = (selCol - (colCount - visibleCols + 2)) * tileWidth;
                                    }
                                } else {
                                    offsetX = 0;
                                    targetPixelX = selCol * tileWidth;
                                }
                            }
                            moveDir = 3;
                            updateScrollTarget();
                            return;
                        case -4:
                        case Canvas.KEY_NUM6:
                            moving = 1;
                            if (selCol < colCount - 1) {
                                selCol++;
                                if (selCol >= 5 && visibleCols < colCount) {
                                    // Starts offsetX at 0; updateScrollTarget sets targetX to -24,
                                    // so the map slides left by 24 pixels.
                                    if (selCol <= colCount - 7) {
                                        offsetX = 0;
                                    } else {
                                        targetPixelX = (selCol - (colCount - visibleCols + 2)) * tileWidth;
                                    }
                                } else {
                                    offsetX = 0;
                                    targetPixelX = selCol * tileWidth;
                                }
                            }
                            moveDir = 4;
                            updateScrollTarget();
                            return;
                        default:
                            return;
                    }
                }
                return;
            case 15:
                switch (key) {
                    case -7:
                        // Centres a colSpan by rowSpan block of cellSize pixels and returns the
                        // cursor to cell 0,0. For example, screenW 176, cellSize 4 and colSpan 20
                        // give cursorX 48.
                        cursorX = (short) ((screenW - cellSize * colSpan) / 2);
                        cursorY = (short) ((screenH - cellSize * rowSpan) / 2);
                        cursorCol = 0;
                        cursorRow = 0;
                        return;
                    default:
                        handleCursorKey(key);
                        return;
                }
        }
    }

    /**
     * Keeps cursorCol within 0..colCount - colSpan and cursorRow within 0..rowCount - rowSpan.
     * Each step shifts cursorX/cursorY one cellSize in the opposite direction, so the block moves
     * while the selection advances.
     */
    private void handleCursorKey(int key) {
        switch (key) {
            case -4:
            case Canvas.KEY_NUM6:
                if (cursorCol < colCount - colSpan) {
                    cursorCol++;
                    cursorX -= cellSize;
                }
                return;
            case -3:
            case Canvas.KEY_NUM4:
                if (cursorCol > 0) {
                    cursorCol--;
                    cursorX += cellSize;
                }
                return;
            case -2:
            case Canvas.KEY_NUM8:
                if (cursorRow < rowCount - rowSpan) {
                    cursorRow++;
                    cursorY -= cellSize;
                }
                return;
            case -1:
            case Canvas.KEY_NUM2:
                if (cursorRow > 0) {
                    cursorRow--;
                    cursorY += cellSize;
                }
                return;
            default:
                return;
        }
    }

    public final void advanceStep() {
        switch (Screen.state) {
            case 14:
            case 31:
            case 32:
            case 49:
                // The sprite moves first, then the map offset; each stops on its own.
                stepMove(moveDir);
                stepToTarget();
                tick++;
                break;
        }
    }

    public final void initPathBuffer(int size) {
        // One slot more than size. findPath writes the start into the last slot and each step
        // below it, so size must cover the number of steps.
        pathStack = new int[size + 1][2];
        for (int i = 0; i < pathStack.length; i++) {
            pathStack[i][0] = -1;
            pathStack[i][1] = -1;
        }
    }

    public final int getCellValue(int row, int col) {
        // Signed: the short sign-extends, so a raw 0xFF05 reads as -1 here but as 255 from
        // getCellHighBits.
        return cellFlags[row][col] >> 8;
    }

    public final void setCellValue(int row, int col, int value) {
        // Keeps the type and low bits. Only value's low 8 bits survive the short cast, so 3
        // becomes 0x0300.
        cellFlags[row][col] &= 0xff;
        cellFlags[row][col] |= (short) (value << 8);
    }

    public final int getCellType(int row, int col) {
        return (cellFlags[row][col] & 0xc0) >> 6;
    }

    public final int getCellLow(int row, int col) {
        return cellFlags[row][col] & 0x3f;
    }

    public final void setCellPacked(int row, int col, int type, int low) {
        // Keeps the high byte. type should be 0..3 and low 0..63: type 4 would set bit 8, and low
        // 64 would overlap the type bits.
        cellFlags[row][col] &= 0xff00;
        cellFlags[row][col] |= type << 6;
        cellFlags[row][col] |= (short) low;
    }

    public final int getCellHighBits(int row, int col) {
        // Returns 0 whenever BattleCanvas.hashMismatch12() is true; otherwise returns the high
        // byte unsigned, 0..255.
        if (BattleCanvas.hashMismatch12()) {
            return 0;
        }
        return (cellFlags[row][col] & 0xff00) >> 8;
    }

    public final void setCellRaw(int row, int col, short value) {
        cellFlags[row][col] = value;
    }

    private void initMapData(int rowCount, int colCount, byte[] data) {
        // When BattleCanvas.hashMismatch15() is true nothing is copied, so cellData stays null and
        // both counts stay 0.
        if (BattleCanvas.hashMismatch15()) {
            return;
        }
        cellData = new byte[data.length];
        System.arraycopy(data, 0, cellData, 0, data.length);
        this.rowCount = rowCount;
        this.colCount = colCount;
    }

    public static int manhattanDistance(int x1, int y1, int x2, int y2) {
        // For example, (1, 2) and (4, 0) are 3 + 2 = 5 apart.
        return Math.abs(x1 - x2) + Math.abs(y1 - y2);
    }

    public final void setVisitOrder(int row, int col, int count) {
        // With colCount 10, row 2 col 3 is slot 23.
        visitOrder[row * colCount + col] = count;
    }

    private int getVisitOrder(int row, int col) {
        return visitOrder[row * colCount + col];
    }

    public final int getCellData(int row, int col) {
        return cellData[row * colCount + col];
    }

    public final short getDefenseBonus(int row, int col) {
        int entryIndex = getCellData(row, col);
        // Cell values are 1-based, so a value of 3 reads entryTable[2]. Cell values must be at
        // least 1, since 0 would become -1 and negatives are used as they are.
        if (entryIndex >= 0) {
            entryIndex--;
        }
        return entryTable[entryIndex][3];
    }

    public final short getEvasionBonus(int row, int col) {
        // Same row lookup as getDefenseBonus, reading column 4.
        int entryIndex = getCellData(row, col);
        if (entryIndex >= 0) {
            entryIndex--;
        }
        return entryTable[entryIndex][4];
    }

    public final short getMoveCost(int row, int col) {
        int entryIndex = getCellData(row, col);
        if (entryIndex >= 0) {
            entryIndex--;
        }
        return entryTable[entryIndex][5];
    }

    public final short getHpRecovery(int row, int col) {
        int entryIndex = getCellData(row, col);
        if (entryIndex >= 0) {
            entryIndex--;
        }
        return entryTable[entryIndex][6];
    }

    public final short getEnRecovery(int row, int col) {
        int entryIndex = getCellData(row, col);
        if (entryIndex >= 0) {
            entryIndex--;
        }
        return entryTable[entryIndex][7];
    }

    public final short getBackgroundIds(int row, int col) {
        int entryIndex = getCellData(row, col);
        if (entryIndex >= 0) {
            entryIndex--;
        }
        return entryTable[entryIndex][8];
    }

    public final int getLayout(int row, int col) {
        return layout[row][col];
    }

    public final void paintMap(javax.microedition.lcdui.Graphics g) {
        // Fills using whatever colour the Graphics already holds.
        g.fillRect(0, 0, Screen.width, Screen.height);
        for (int gridY = 0; gridY < visibleRows; gridY++) {
            int row = gridY + viewRow;
            // Stops at the map's last row or column, so the area past a small map keeps the fill.
            if (row >= rowCount) {
                break;
            }
            for (int gridX = 0; gridX < visibleCols; gridX++) {
                int col = gridX + viewCol;
                if (col >= colCount) {
                    break;
                }
                int cellValue = getCellData(row, col);
                cellValue--;
                // The tile index is the cell value minus 1; anchor 20 is Graphics.TOP |
                // Graphics.LEFT.
                g.drawImage(tiles[cellValue], offsetX + gridX * tileWidth, offsetY + gridY * tileHeight, 20);
            }
        }
        g.setClip(0, 0, Screen.width, Screen.height);
    }

    private void stepToTarget() {
        // Keeps animating at 1 until the offset is no longer short of its target. A gap that isn't
        // a multiple of 8 ends up to 7 pixels past the target.
        switch (moveDir) {
            case 1:
                if (offsetY < targetY) {
                    animating = 1;
                    offsetY += moveSpeed;
                    return;
                }
                animating = 0;
                return;
            case 2:
                if (offsetY > targetY) {
                    animating = 1;
                    offsetY -= moveSpeed;
                    return;
                }
                animating = 0;
                return;
            case 3:
                if (offsetX < targetX) {
                    animating = 1;
                    offsetX += moveSpeed;
                    return;
                }
                animating = 0;
                return;
            case 4:
                if (offsetX > targetX) {
                    animating = 1;
                    offsetX -= moveSpeed;
                    return;
                }
                animating = 0;
                return;
            default:
                return;
        }
    }

    public final int[][] findPath(int targetRow, int targetCol, int startRow, int startCol) {
        // Clears slots left from an earlier call; initPathBuffer must have run first.
        for (int i = 0; i < pathStack.length; i++) {
            pathStack[i][0] = -1;
            pathStack[i][1] = -1;
        }

        // Directions in order up, left, down, right, as row and column deltas.
        int[] offsetsY = new int[4];
        offsetsY[0] = -1;
        offsetsY[2] = 1;

        int[] offsetsX = new int[4];
        offsetsX[1] = -1;
        offsetsX[3] = 1;

        // Never reset between steps, so each step needs a visit order above every earlier one, and
        // the chosen cells climb strictly in visitOrder.
        int bestOrder = 0;
        int curRow = startRow;
        int curCol = startCol;
        int stackIdx = pathStack.length - 1;

        if (!walkable[startRow][startCol]) {
            return null;
        }

        pathStack[stackIdx][0] = startRow;
        pathStack[stackIdx--][1] = startCol;

        // Walks back from the start cell, always stepping to the neighbour with the highest visit order.
        while (!(targetRow == curRow && targetCol == curCol)) {
            for (int dir = 0; dir < 4; dir++) {
                int nextRow = curRow + offsetsY[dir];
                int nextCol = curCol + offsetsX[dir];
                if (nextRow < 0 || nextCol < 0 || nextRow >= rowCount || nextCol >= colCount || !walkable[nextRow][nextCol]) {
                    curRow = startRow;
                    curCol = startCol;
                    continue;
                }

                int visited = getVisitOrder(nextRow, nextCol);
                if (visited > bestOrder) {
                    bestOrder = visited;
                    pathStack[stackIdx][0] = nextRow;
                    pathStack[stackIdx][1] = nextCol;
                }
                curRow = startRow;
                curCol = startCol;
            }
            // The chosen neighbour becomes the current cell, and the next step writes one slot
            // lower.
            startRow = pathStack[stackIdx][0];
            startCol = pathStack[stackIdx--][1];
            curRow = startRow;
            curCol = startCol;
        }

        // The target sits in the lowest filled slot and the start in the last, so path runs from
        // target back to start, both included. A start equal to the target gives a one-cell path.
        int pathLength = 0;
        for (int i = 0; i < pathStack.length; i++) {
            if (pathStack[i][0] != -1) {
                pathLength++;
            }
        }

        int[][] path = new int[pathLength][2];
        int index = 0;

        for (int i = 0; i < pathStack.length; i++) {
            if (pathStack[i][0] != -1) {
                path[index][0] = pathStack[i][0];
                path[index++][1] = pathStack[i][1];
            }
        }
        return path;
    }

    public final byte[][] buildRingCells(int centerRow, int centerCol, int maxRadius, int minRadius) {
        // 2R(R + 1) cells lie at distance 1..R, so maxRadius 2 and minRadius 1 give 12 - 4 = 8.
        // Equal radii give an empty array, and minRadius above maxRadius throws
        // NegativeArraySizeException.
        int count = maxRadius * (4 + (maxRadius - 1) * 2) - minRadius * (4 + (minRadius - 1) * 2);
        ringCells = new byte[count][2];

        int dRow = 0;
        int posY = centerRow;
        int posX = centerCol;
        int bufIdx = 0;
        // Columns are scanned from dCol -maxRadius up to +maxRadius, each from its top diamond
        // cell down.
        int dCol = -maxRadius;

        // Collects every cell whose distance from the centre lies in (minRadius, maxRadius].
        while (bufIdx < count) {
            // Index 0 takes the centre plus dRow and index 1 takes the centre plus dCol. A
            // caller reads them in that order.
            ringCells[bufIdx][0] = (byte) (posY + dRow);
            // There is no bounds check: cells off the map near an edge are included, and the byte
            // cast wraps values above 127.
            ringCells[bufIdx][1] = (byte) (posX + dCol);

            int manhattan = Math.abs(dCol) + Math.abs(dRow);
            if (manhattan <= minRadius) {
                // Cells at distance minRadius or less, the centre included, are written and then
                // overwritten by the next cell.
                bufIdx--;
                if (manhattan != maxRadius || dRow < 0) {
                    dRow++;
                } else {
                    dCol++;
                    // Starts the next dCol column at its lowest dRow still on the diamond. For
                    // example, with maxRadius 3 and dCol -1, dRow starts at -2.
                    dRow = Math.abs(dCol) - maxRadius;
                }
            } else if (manhattan != maxRadius || dRow < 0) {
                dRow++;
            } else {
                dCol++;
                dRow = Math.abs(dCol) - maxRadius;
            }
            bufIdx++;
        }
        // Returns the ringCells field itself, which the next call replaces.
        return ringCells;
    }

    public final void centerView(int row, int col) {
        // Does nothing when BattleCanvas.hashMismatch15() is true.
        if (BattleCanvas.hashMismatch15()) {
            return;
        }
        selRow = row;
        selCol = col;

        if (selRow >= 7 && visibleRows < rowCount) {
            if (selRow > rowCount - 7) {
                // Shows the last visibleRows rows. With rowCount 20, visibleRows 13, tileHeight 16
                // and selRow 18, viewRow is 7 and targetPixelY is (18 - 8) * 16 + 8 = 168.
                viewRow = rowCount - visibleRows;
                offsetY = -16;
                targetPixelY = (selRow - (rowCount - visibleRows + 1)) * tileHeight + 8;
            } else {
                // The selection becomes the seventh visible row; selRow 10 gives viewRow 4.
                viewRow = selRow - 6;
                offsetY = -8;
                targetPixelY = 136;
            }
            // targetY equals offsetY and drawY equals targetPixelY, so nothing slides afterwards
            // and the view jumps straight there.
            targetY = offsetY;
        } else {
            offsetY = 0;
            targetY = offsetY;
            viewRow = 0;
            targetPixelY = selRow * tileHeight;
        }

        drawY = targetPixelY;

        // Columns use a margin of 5. A middle column shows as the sixth visible one, at pixel 96,
        // with the map shifted 24 pixels left.
        if (selCol >= 5 && visibleCols < colCount) {
            if (selCol > colCount - 7) {
                offsetX = -48;
                viewCol = colCount - visibleCols;
                targetPixelX = (selCol - (colCount - visibleCols + 2)) * tileWidth;
            } else {
                offsetX = -24;
                viewCol = selCol - 5;
                targetPixelX = 96;
            }
            drawX = targetPixelX;
        } else {
            viewCol = 0;
            targetPixelX = selCol * tileWidth;
            drawX = targetPixelX;
            offsetX = 0;
        }
        targetX = offsetX;
    }

    /**
     * Later ifs override earlier ones. Moving down to selRow 25 on a 30-row map taller than the
     * view sets targetY to 0, then -8, then -16.
     */
    private void updateScrollTarget() {
        switch (moveDir) {
            case 1:
                // viewRow steps back only while selRow is 6 to rowCount - 8 on a map taller than
                // the view.
                if (selRow > 5 && selRow < rowCount - 7 && visibleRows < rowCount) {
                    viewRow--;
                }
                if (selRow > 0) {
                    targetY = 0;
                }
                if (selRow > 6 && visibleRows < rowCount) {
                    targetY = -8;
                }
                if (selRow > rowCount - 7 && visibleRows < rowCount) {
                    targetY = -16;
                }
                return;
            case 2:
                // viewRow steps forward only while selRow is 7 to rowCount - 7.
                if (selRow > 6 && selRow < rowCount - 6 && visibleRows < rowCount) {
                    viewRow++;
                }
                if (selRow >= 0) {
                    targetY = 0;
                }
                if (selRow >= 7 && visibleRows < rowCount) {
                    targetY = -8;
                }
                if (selRow > rowCount - 7 && visibleRows < rowCount) {
                    targetY = -16;
                }
                return;
            case 3:
                // viewCol steps back only for selCol 5 to colCount - 8.
                if (selCol > 4 && selCol < colCount - 7 && visibleCols < colCount) {
                    viewCol--;
                }
                if (selCol > 0) {
                    targetX = 0;
                }
                if (selCol > 4 && visibleCols < colCount) {
                    targetX = -24;
                }
                if (selCol > colCount - 7 && visibleCols < colCount) {
                    targetX = -48;
                }
                return;
            case 4:
                // viewCol steps forward only for selCol 6 to colCount - 7.
                if (selCol > 5 && selCol < colCount - 6 && visibleCols < colCount) {
                    viewCol++;
                }
                if (selCol >= 0) {
                    targetX = 0;
                }
                if (selCol > 4 && visibleCols < colCount) {
                    targetX = -24;
                }
                if (selCol >= colCount - 6 && visibleCols < colCount) {
                    targetX = -48;
                }
                return;
            default:
                return;
        }
    }

    public final void paintCursorSprite(Graphics g, int state) {
        // frameIndex is shared by every blinking state. With frameCount 3, calls 1 to 3 draw the
        // first frame and calls 4 to 6 the second; the seventh resets frameIndex and draws the
        // first again.
        switch (state) {
            case 2:
            case 14:
            case 31:
                if (frameIndex < frameCount) {
                    frameIndex++;
                    // Drawn one pixel up and left of drawX/drawY.
                    g.drawImage(frames[0], drawX - 1, drawY - 1, 20);
                    return;
                }
                if (frameIndex < frameCount * 2) {
                    frameIndex++;
                    g.drawImage(frames[1], drawX - 1, drawY - 1, 20);
                    return;
                }
                frameIndex = 0;
                g.drawImage(frames[0], drawX - 1, drawY - 1, 20);
                return;
            case 30:
                // State 30 shows frames[4] without blinking, so frames needs at least five images.
                g.drawImage(frames[4], drawX - 1, drawY - 1, 20);
                return;
            case 32:
                if (frameIndex < frameCount) {
                    frameIndex++;
                    g.drawImage(frames[2], drawX - 1, drawY - 1, 20);
                    return;
                }
                if (frameIndex < frameCount * 2) {
                    frameIndex++;
                    g.drawImage(frames[3], drawX - 1, drawY - 1, 20);
                    return;
                }
                frameIndex = 0;
                g.drawImage(frames[2], drawX - 1, drawY - 1, 20);
                return;
            default:
                return;
        }
    }

    /**
     * Returns false only for a direction outside 1 to 4, such as the initial moveDir 0. A gap that
     * isn't a multiple of 8 overshoots the target pixel by up to 7.
     */
    private boolean stepMove(int direction) {
        switch (direction) {
            case 1:
                if (drawY > targetPixelY) {
                    drawY -= moveSpeed;
                } else {
                    moving = 0;
                }
                return true;
            case 2:
                if (drawY < targetPixelY) {
                    drawY += moveSpeed;
                } else {
                    moving = 0;
                }
                return true;
            case 3:
                if (drawX > targetPixelX) {
                    drawX -= moveSpeed;
                } else {
                    moving = 0;
                }
                return true;
            case 4:
                if (drawX < targetPixelX) {
                    drawX += moveSpeed;
                } else {
                    moving = 0;
                }
                return true;
            default:
                return false;
        }
    }

    public final void setCellData(int row, int col, int value) {
        // The cast keeps the low 8 bits, so 200 is stored as -56.
        cellData[row * colCount + col] = (byte) value;
    }

    public final void paintStatusBar(Graphics g) {
        g.setColor(3355443);
        // The box sits at the bottom-right. It holds two rows, each a label, a sign image and a
        // magnitude, with the selected cell's tile image at the right.
        g.fillRect(screenW - 65, screenH - 25, 65, 24);

        short defense = getDefenseBonus(selRow, selCol);
        g.drawImage(defenseLabel, screenW - 57, screenH - 24, 20);
        // Draws the minus image and then the magnitude, since drawDigits draws no digits for a
        // negative number.
        if (defense < 0) {
            g.drawImage(minusSign, screenW - 45, screenH - 23, 20);
            drawDigits(g, digitFont, -defense, screenW - 33, screenH - 23, 20);
        } else {
            g.drawImage(plusSign, screenW - 45, screenH - 23, 20);
            drawDigits(g, digitFont, defense, screenW - 33, screenH - 23, 20);
        }

        short evasion = getEvasionBonus(selRow, selCol);
        g.drawImage(evasionLabel, screenW - 57, screenH - 12, 20);
        if (evasion < 0) {
            g.drawImage(minusSign, screenW - 45, screenH - 11, 20);
            drawDigits(g, digitFont, -evasion, screenW - 33, screenH - 11, 20);
        } else {
            g.drawImage(plusSign, screenW - 45, screenH - 11, 20);
            drawDigits(g, digitFont, evasion, screenW - 33, screenH - 11, 20);
        }

        int tileIndex = getCellData(selRow, selCol);
        tileIndex--;
        g.drawImage(tiles[tileIndex], screenW - 24, screenH - 25, 20);
    }

    private static void drawDigits(Graphics g, Image digits, int value, int x, int y, int anchor) {
        // digitWidth is a tenth of the strip's width.
        int digitWidth = digits.getWidth() / 10;
        int digitHeight = digits.getHeight();

        int place = 0;
        int digit;

        // Digits are drawn right to left, clipping one glyph out of the strip image.
        if (value != 0) {
            while (value > 0) {
                digit = value % 10;
                value = value / 10;
                g.setClip(x - digitWidth * place, y, digitWidth, digitHeight);
                // The strip is drawn digit * digitWidth further left, so its part at that offset
                // falls in the one-glyph clip. For 47 with digitWidth 5 and x 100, the 7 is
                // clipped at 100 with the strip drawn at 65, and the 4 at 95 with the strip at 75.
                g.drawImage(digits, x - place * digitWidth - digit * digitWidth, y, anchor);
                place++;
            }
        } else {
            // Zero shows the strip's part at offset 0.
            g.setClip(x, y, digitWidth, digitHeight);
            g.drawImage(digits, x, y, 20);
        }
        g.setClip(0, 0, Screen.width, Screen.height);
    }
}
