import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends Canvas
implements Runnable
{
  public int keyState;

  public int frameCounter;

  public int[] cellTypes;

  public byte[] mapBytes;

  public int[] unitOrder;

  public int[] dimTimer;

  public byte cursorMode;

  public byte menuIndex;

  public boolean actionPending;

  public byte phase2;

  public byte turnSide;

  public boolean[] visibleFlags;

  public byte[] terrainRow;

  public byte[] moveRange;

  public Image[] unitImages;

  public Image bannerImage;

  public Image[] iconImages;

  public Image[] dialogImages;

  public Image backgroundImage;

  public Image[] effectImages;

  public byte sceneProgress;

  public ActionStack selector;

  public TileMap mapView;

  public ScriptData scriptData;

  public SpriteData spriteData;

  public MenuBar menuBar;

  public DialogBox dialog;

  public StatCalc combat;

  public BattleData battleData;

  public StageAnimation infoView;

  public CreditsScroller battleScreen;

  public Unit[] units;

  public Level level;

  public int chapterIndex;

  public int[][] choiceTable;

  public int[][] actionQueue;

  public int actionCount;

  public boolean interrupted;

  public int[][] itemTable;

  public String infoText;

  public int[][] blockGrid;

  public String currentName;

  public boolean[] canAttack;

  public boolean[] firedB;

  public boolean[] activeFlags;

  public byte battleMode;

  public boolean battleActive;

  public int slotHover;

  public int obstacleFocus;

  public int[][] frameUpdates;

  public int[][][] layerGrid;

  public int[] damageBuffer;

  public int[] effectIds;

  private int clipX;

  private int clipY;

  private int clipWidth;

  private int clipHeight;

  private String creditsText;

  private int creditsY;

  private int animStep;

  private int shopPage;

  private int[] cueIndexes;

  private String[] cueNames;

  private int[][] cueTable;

  private int[][] skillTable;

  public int hostSlot;

  public boolean audioOn;

  public int[][] backgroundTiles;

  public byte seqStep;

  public byte playerCount;

    private boolean stepScene()
    {
      switch (Screen.state) {
      case 0:
        if (infoView != null)
          return false;
        Screen.nextState = 0;
        Screen.state = 126;
        break;
      case 1:
        if (battleScreen == null) {
          Screen.nextState = 1;
          Screen.state = 126;
        }
        else if (!battleScreen.update(hostSlot)){
          sceneProgress++;
          battleScreen = null;
          return true;
        }
        break;
      case 2:
        return advanceMap();
      case 3:
        return loadAppearSprites(true);
      case 17:
        return showImages();
      case 20:
        return spawnSummons();
      case 5:
        return runEventStep();
      case 18:
        // The unit and state come from the current queue entry, actionCount, and not from the
        // previous one as in the other cases.
        setUnitState(actionQueue[actionCount][1], actionQueue[actionCount][2]);

        return true;
      case 6:
        loadSceneData();
        refreshScene();

        return true;
      case 7:
        showLogo(false);

        return false;
      case 8:
        loadSceneFrames();

        return true;
      case 10:
        return applySceneDelta();
      case 11:
        fadeScreen(16777215);

        return false;
      case 19:
        markFlag();

        return true;
      case 16:
        if (Screen.gameMode != 0) {
          Screen.view = 9;
          Screen.page = 7;
        }
        return true;
      case 12:
        Screen.view = 9;
        Screen.page = 5;

        break;
      case 13:
        Screen.view = 9;
        Screen.page = 6;

        break;
      case 14:
        updateCredits();

        break;
      case 15:
        return showLogo(true);
      case 126:
        // loading state: waits until ready, then enters Screen.nextState
        if (!battleActive)
        {
          // While loading is not finished, battleMode advances by 2 each frame. The byte wraps
          // after 128 calls.
          battleMode = ((byte)(battleMode + 2));
          return false;
        }
        // Temporary data is collected before the next state loads its resources.
        System.gc();
        battleActive = false;
        battleMode = 0;

        switch (Screen.nextState)
        {
        case 0:
          waitForTransition();

          break;
        case 1:
          waitForBattle();
        }
        Screen.state = Screen.nextState;
      }

      return false;
    }

    private boolean advanceMap()
    {
      if (dialog == null) {
        // Only a return value of 0 takes over the dialogue arrays. Otherwise any arrays left from
        // before are reused.
        if (battleData.loadDialogue(actionQueue[(actionCount - 1)][1]) == 0) {
          dialogImages = battleData.dialogueImages;
          cueIndexes = battleData.dialogueSpeakers;
          cueNames = battleData.dialogueLines;
          cueTable = battleData.dialogueFocus;

          battleData.dialogueImages = null;
          battleData.dialogueSpeakers = null;
          battleData.dialogueLines = null;
          battleData.dialogueFocus = null;
        }
        dialog = new DialogBox(dialogImages == null ? null : dialogImages, cueIndexes, cueNames, 0, Screen.height - 40, true);
      }

      if (dialog != null) {
        // keep the map centred on the unit or position tied to the current line
        if ((cueTable.length > 0) && (cueIndexes[dialog.lineIndex] >= 0)) {
          // Non-negative pairs name a side and a row whose tile is centred on. Negative pairs are
          // a tile position stored negated.
          if ((cueTable[cueIndexes[dialog.lineIndex]][0] >= 0) && (cueTable[cueIndexes[dialog.lineIndex]][1] >= 0))
            mapView.centerOn(units[cueTable[cueIndexes[dialog.lineIndex]][0]].rows[cueTable[cueIndexes[dialog.lineIndex]][1]][1], units[cueTable[cueIndexes[dialog.lineIndex]][0]].rows[cueTable[cueIndexes[dialog.lineIndex]][1]][2]);
          else {
            mapView.centerOn(-cueTable[cueIndexes[dialog.lineIndex]][0], -cueTable[cueIndexes[dialog.lineIndex]][1]);
          }
        }

        if (actionPending) {
          // Confirming on the last line tears the dialogue down and finishes the step. Any other
          // confirm advances one line.
          if (dialog.isLastLine()) {
            dialog = null;
            shopPage = 0;
            cueIndexes = null;
            cueNames = null;
            cueTable = null;
            return true;
          }
          dialog.nextLine();
          shopPage += 1;
          actionPending = false;
        }
      }
      return false;
    }

    private boolean updateCredits()
    {
      if (creditsText == null) {
        creditsText = new String("策划：^Rowan^^程序：^Quill^^美工：^Rowan^^脚本：^Tamsin^^测试：^Bramble^");
      }

      // The text moves up one pixel every frame.
      creditsY -= 1;

      if ((animStep < 0) && (isFrameReady(20))) {
        creditsText = null;
        Screen.view = 9;
        Screen.page = 9;
      }

      return false;
    }

    private void paintCredits(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, Screen.width, Screen.height);
      if (animStep < 0) {
        g.drawString("示例游戏工作室", Screen.width / 2, Screen.height / 2 - 22, 17);

        g.drawString("演示出品", Screen.width / 2, Screen.height / 2 - 22, 17);
      } else {
        g.setColor(16777215);
        drawMultilineText(g, Screen.width / 2, creditsY, creditsText);
      }
    }

    private void resetCredits()
    {
      creditsText = null;
      Screen.view = 9;
      Screen.page = 9;
    }

    private boolean loadSceneData()
    {
      int[] args = new int[actionQueue[(actionCount - 1)].length - 3];
      for (int i = 3; i < actionQueue[(actionCount - 1)].length; i++) {
        args[(i - 3)] = actionQueue[(actionCount - 1)][i];
      }

      battleData.loadScene(actionQueue[(actionCount - 1)][1], actionQueue[(actionCount - 1)][2], args);

      // This runs after loadScene, and the lookup below still reads actionCount - 1 from the
      // queue.
      if (actionQueue == null) {
        actionQueue = battleData.actions;
      }

      switch (actionQueue[(actionCount - 1)][1]) {
      case 0:
        itemTable = battleData.itemTable;

        int pageBegin = 0; int pageIndex = 0; int pageX = 0;
        // rows of type 11 carry a tile list between -1 and Integer.MIN_VALUE
        for (int i = 0; i < itemTable.length; i++) {
          if (itemTable[i][0] == 11) {
            audioOn = true;
            int j = 4;
            while (j < itemTable[i].length) {
              if (itemTable[i][j] != -1) {  
                j++;
              }
              else {
                pageX = i;
                pageIndex = j;
                do {
                  j++; pageBegin++;
                }
                while (itemTable[i][j] != -2147483648);
                break;
              }
            }

          }

        }

        if (audioOn) {
          // Pairs are read by pre-incrementing pageIndex, which starts on the -1 marker, so the
          // first value read is the one right after it.
          backgroundTiles = new int[pageBegin / 2][2];
          for (int k = 0; k < backgroundTiles.length; k++) {
            backgroundTiles[k][0] = itemTable[pageX][(++pageIndex)];
            backgroundTiles[k][1] = itemTable[pageX][(++pageIndex)];
          }

        }

        infoText = battleData.infoText;

        firedB = new boolean[itemTable.length];

        break;
      case 1:
        blockGrid = battleData.blockGrid;

        currentName = battleData.currentName;

        activeFlags = new boolean[blockGrid.length];

        break;
      case 2:
        choiceTable = battleData.choiceTable;

        canAttack = new boolean[choiceTable.length];
      }

      // The loader's references are dropped so the tables are owned by this canvas alone.
      battleData.actions = null;
      battleData.choiceTable = null;
      battleData.itemTable = null;
      battleData.blockGrid = null;
      battleData.infoText = null;
      battleData.currentName = null;

      return true;
    }

    private void checkTransition() {
      // When the transition reports that it is finished, it is released and the interruption flag
      // is set.
      if ((infoView != null) && (!infoView.update())) {
        interrupted = true;
        infoView = null;
      }
    }

    private void paintTransition(Graphics g) {
      if (infoView != null)
        infoView.paint(g);
    }

    private boolean waitForTransition()
    {
      if (infoView == null) {
        loadChapter();
        return true;
      }
      return false;
    }

    private void handleBattleCancel(int keyCode)
    {
      // Key code -7 skips the battle screen in the same way as finishing it: the scene advances
      // and the step is flagged as interrupted.
      if (keyCode == -7) {
        battleScreen = null;
        sceneProgress++;
        interrupted = true;
      }
    }

    private boolean waitForBattle() {
      if (battleScreen == null) {
        loadDialog();
        return true;
      }
      return false;
    }

    private void paintBattle(Graphics g) {
      if (battleScreen != null)
      {
        battleScreen.paint(g);
      }
    }

    private boolean applySceneDelta()
    {
      switch (actionQueue[(actionCount - 1)][4])
      {
      case 0:
        if ((actionQueue[(actionCount - 1)][3] != 8) || (actionQueue[(actionCount - 1)][3] != 9))
        {
          units[actionQueue[(actionCount - 1)][1]].rows[actionQueue[(actionCount - 1)][2]][actionQueue[(actionCount - 1)][3]] = actionQueue[(actionCount - 1)][5];
        }

        // Column n + 14 holds the counterpart of column n and is written in every case. Case 2
        // multiplies that counterpart by the argument, and case 3 copies it back into column n.
        units[actionQueue[(actionCount - 1)][1]].rows[actionQueue[(actionCount - 1)][2]][(actionQueue[(actionCount - 1)][3] + 14)] = actionQueue[(actionCount - 1)][5];

        break;
      case 1:
        units[actionQueue[(actionCount - 1)][1]].rows[actionQueue[(actionCount - 1)][2]][actionQueue[(actionCount - 1)][3]] = actionQueue[(actionCount - 1)][5];

        if ((actionQueue[(actionCount - 1)][3] == 8) && (actionQueue[(actionCount - 1)][3] == 9))
        {
          return true;
        }
        units[actionQueue[(actionCount - 1)][1]].rows[actionQueue[(actionCount - 1)][2]][(actionQueue[(actionCount - 1)][3] + 14)] = actionQueue[(actionCount - 1)][5];

        break;
      case 2:
        if ((actionQueue[(actionCount - 1)][3] != 8) || (actionQueue[(actionCount - 1)][3] != 9))
        {
          units[actionQueue[(actionCount - 1)][1]].rows[actionQueue[(actionCount - 1)][2]][actionQueue[(actionCount - 1)][3]] = units[actionQueue[(actionCount - 1)][1]].rows[actionQueue[(actionCount - 1)][2]][(actionQueue[(actionCount - 1)][3] + 14)] * actionQueue[(actionCount - 1)][5];
        }

        units[actionQueue[(actionCount - 1)][1]].rows[actionQueue[(actionCount - 1)][2]][(actionQueue[(actionCount - 1)][3] + 14)] = units[actionQueue[(actionCount - 1)][1]].rows[actionQueue[(actionCount - 1)][2]][(actionQueue[(actionCount - 1)][3] + 14)] * actionQueue[(actionCount - 1)][5];

        break;
      case 3:
        units[actionQueue[(actionCount - 1)][1]].rows[actionQueue[(actionCount - 1)][2]][actionQueue[(actionCount - 1)][3]] = units[actionQueue[(actionCount - 1)][1]].rows[actionQueue[(actionCount - 1)][2]][(actionQueue[(actionCount - 1)][3] + 14)];

        break;
      default:
        return true;
      }

      return true;
    }

    private void markFlag()
    {
      switch (actionQueue[(actionCount - 1)][1]) {
      case 0:
        // An index of -1 drops the whole table, and any other value marks one entry as used.
        if (actionQueue[(actionCount - 1)][2] == -1)
          choiceTable = null;
        else {
          canAttack[actionQueue[(actionCount - 1)][2]] = true;
        }
        break;
      case 1:
        if (actionQueue[(actionCount - 1)][2] == -1)
          itemTable = null;
        else {
          firedB[actionQueue[(actionCount - 1)][2]] = true;
        }
        break;
      case 2:
        if (actionQueue[(actionCount - 1)][2] == -1)
          blockGrid = null;
        else
          activeFlags[actionQueue[(actionCount - 1)][2]] = true;
      }
    }

    private void loadSceneFrames()
    {
      battleData.loadFrameUpdates(actionQueue[(actionCount - 1)][1]);

      frameUpdates = battleData.frameUpdates;

      for (int i = 0; i < frameUpdates.length; i++) {
        int j = 2;
        while (j < frameUpdates[i].length) {
          // After the two index fields, each entry supplies 16 values in a fixed order for columns
          // 15, 33 to 35, 30, 36 to 38, 32, 31 and 39 to 44. This matches the order used when rows
          // are built from appearUnits.
          units[frameUpdates[i][0]].rows[frameUpdates[i][1]][15] = frameUpdates[i][(j++)];

          units[frameUpdates[i][0]].rows[frameUpdates[i][1]][33] = frameUpdates[i][(j++)];
          units[frameUpdates[i][0]].rows[frameUpdates[i][1]][34] = frameUpdates[i][(j++)];
          units[frameUpdates[i][0]].rows[frameUpdates[i][1]][35] = frameUpdates[i][(j++)];

          units[frameUpdates[i][0]].rows[frameUpdates[i][1]][30] = frameUpdates[i][(j++)];

          units[frameUpdates[i][0]].rows[frameUpdates[i][1]][36] = frameUpdates[i][(j++)];
          units[frameUpdates[i][0]].rows[frameUpdates[i][1]][37] = frameUpdates[i][(j++)];
          units[frameUpdates[i][0]].rows[frameUpdates[i][1]][38] = frameUpdates[i][(j++)];

          units[frameUpdates[i][0]].rows[frameUpdates[i][1]][32] = frameUpdates[i][(j++)];

          units[frameUpdates[i][0]].rows[frameUpdates[i][1]][31] = frameUpdates[i][(j++)];

          units[frameUpdates[i][0]].rows[frameUpdates[i][1]][39] = frameUpdates[i][(j++)];
          units[frameUpdates[i][0]].rows[frameUpdates[i][1]][40] = frameUpdates[i][(j++)];
          units[frameUpdates[i][0]].rows[frameUpdates[i][1]][41] = frameUpdates[i][(j++)];
          units[frameUpdates[i][0]].rows[frameUpdates[i][1]][42] = frameUpdates[i][(j++)];
          units[frameUpdates[i][0]].rows[frameUpdates[i][1]][43] = frameUpdates[i][(j++)];
          units[frameUpdates[i][0]].rows[frameUpdates[i][1]][44] = frameUpdates[i][(j++)];
        }
      }

      battleData.frameUpdates = null;
      frameUpdates = null;
    }

    private boolean showLogo(boolean win) {
      if (bannerImage == null) {
        try {
          if (win)
            bannerImage = ResourceLoader.instance.loadImage("/complete.bin");
          else
            bannerImage = ResourceLoader.instance.loadImage("fail.bin"); 
        }
        catch (IOException e) {
          e.printStackTrace();
        }

        // The banner is centred, and the clip grows from zero height at mid-screen.
        clipX = (Screen.width / 2 - bannerImage.getWidth() / 2);
        clipWidth = bannerImage.getWidth();
        clipY = (Screen.height / 2);
        clipHeight = 0;
      }

      // reveal the banner two rows per frame
      if (clipHeight < bannerImage.getHeight()) {
        actionPending = false;
        // Growing the height by 2 while moving the top up by 1 opens the banner symmetrically
        // around the centre row.
        clipHeight += 2;
        clipY -= 1;
      }
      else {
        // actionPending signals that the reveal has finished.
        actionPending = true;
      }
      return false;
    }

    private boolean showImages() {
      if (unitImages == null) {
        unitImages = new Image[5];

        for (int i = 0; i < unitImages.length; i++) {
          try {
            unitImages[i] = ResourceLoader.instance.loadImage(new StringBuffer().append("/").append(effectIds[i]).append(".bin").toString());
          }
          catch (IOException e) {
            System.out.println("imgAppear error");
            e.printStackTrace();
          }
        }

        phase2 = 0;
      }

      if (phase2 < unitImages.length - 1) {
        if (isFrameReady(2)) {
          phase2 = ((byte)(phase2 + 1));
          // playerCount indexes the current unit slot inside the action entry, starting at 3.
          mapView.centerOn(units[actionQueue[(actionCount - 1)][1]].rows[actionQueue[(actionCount - 1)][playerCount]][1], units[actionQueue[(actionCount - 1)][1]].rows[actionQueue[(actionCount - 1)][playerCount]][2]);
        }

      }
      else
      {
        unitImages = null;

        units[actionQueue[(actionCount - 1)][1]].appear(actionQueue[(actionCount - 1)][playerCount]);

        mapView.placeUnit(units[actionQueue[(actionCount - 1)][1]].rows[actionQueue[(actionCount - 1)][playerCount]][1], units[actionQueue[(actionCount - 1)][1]].rows[actionQueue[(actionCount - 1)][playerCount]][2], 0, 31);
        // skip entries whose unit slot is empty
        do
        {
          // seqStep counts the entries consumed, including the skipped empty slots, so the end
          // test below still reaches the total.
          seqStep = ((byte)(seqStep + 1));
          playerCount = ((byte)(playerCount + 1));
        }
        while ((playerCount < actionQueue[(actionCount - 1)].length) && (units[actionQueue[(actionCount - 1)][1]].rows[actionQueue[(actionCount - 1)][playerCount]][0] == -1));
      }

      // The step ends when the count of processed entries reaches the entry length minus the 3
      // header fields. playerCount is reset to 3 because entries start at index 3.
      if (seqStep >= actionQueue[(actionCount - 1)].length - 3) {
        playerCount = 3;
        seqStep = 0;
        return true;
      }

      return false;
    }

    private boolean loadAppearSprites(boolean visible)
    {
      if (unitImages == null) {
        unitImages = new Image[5];

        for (int i = 0; i < unitImages.length; i++) {
          try {
            unitImages[i] = ResourceLoader.instance.loadImage(new StringBuffer().append("/").append(effectIds[i]).append(".bin").toString());
          }
          catch (IOException e) {
            System.out.println("imgAppear error");
            e.printStackTrace();
          }
        }

        if (visible) {
          battleData.loadAppearGroups(actionQueue[(actionCount - 1)][1]);

          damageBuffer = battleData.appearSides;

          layerGrid = new int[battleData.appearUnits.length][][];
          int attack;
          for (int k = 0; k < layerGrid.length; k++) {
            layerGrid[k] = new int[battleData.appearUnits[k].length][];
            for (int i = 0; i < layerGrid[k].length; i++) {
              layerGrid[k][i] = new int[47];

              int[] baseStats = spriteData.getRow(battleData.appearUnits[k][i][0]);

              layerGrid[k][i][0] = battleData.appearUnits[k][i][0];

              layerGrid[k][i][1] = battleData.appearUnits[k][i][2];
              layerGrid[k][i][2] = battleData.appearUnits[k][i][3];

              // The stored tile is replaced by the result of findNearestEnemy before the pixel
              // position is derived, so columns 3 and 4 always follow the adjusted tile.
              int[] tileXY = findNearestEnemy(layerGrid[k][i][1], layerGrid[k][i][2]);
              layerGrid[k][i][1] = tileXY[0]; layerGrid[k][i][2] = tileXY[1];

              // The pixel position is the tile index times the tile size. Tile 3 with a tileWidth
              // of 16 gives x = 48.
              layerGrid[k][i][3] = (layerGrid[k][i][1] * TileMap.tileWidth);
              layerGrid[k][i][4] = (layerGrid[k][i][2] * TileMap.tileHeight);
              switch (battleData.appearUnits[k][i][4])
              {
              // Code -1 copies column 5 from the first skillTable row whose column 45 matches the
              // entry's kind. If no row matches, the column stays 0.
              case -1:
                for (int j = 0; j < skillTable.length; j++) {
                  if (battleData.appearUnits[k][i][1] == skillTable[j][45]) {
                    layerGrid[k][i][5] = skillTable[j][5];
                    break;
                  }
                }
                break;
              default:
                layerGrid[k][i][5] = battleData.appearUnits[k][i][4];
              }

              // average of column 6 over the active units of side 0 with kind 0, 1 or 2
              attack = 0;
              // counts starts at 1, not 0, so the divisor is one more than the number of matching
              // units and an empty side gives 0 instead of a division by zero. For example, three
              // matching units with column 6 values 10, 12 and 14 give 36 / 4 = 9.
              int counts = 1;
              for (int j = 0; j < units[0].rows.length; j++) {
                if (units[0].rows[j][0] == -1)
                  continue;
                if ((units[0].rows[j][45] != 0) && (units[0].rows[j][45] != 2) && (units[0].rows[j][45] != 1))
                {
                  continue;
                }

                attack += units[0].rows[j][6]; { counts++; }

              }

              attack /= counts;

              // When Screen.gameMode is 0 the computed average is discarded and every negative
              // offset code works from 80.
              if (Screen.gameMode == 0) {
                attack = 80;
              }

              // negative codes are offsets from that average
              switch (battleData.appearUnits[k][i][5])
              {
              // Codes -7, -5 and -3 lower the value by 3, 2 and 1 and clamp it at 1. Codes -4, -6
              // and -8 raise it by 3 steps with no upper clamp. With an average of 2, code -7
              // yields 1 and code -8 yields 5.
              case -7:
                layerGrid[k][i][6] = (attack - 3 < 1 ? 1 : attack - 3);
                break;
              case -5:
                layerGrid[k][i][6] = (attack - 2 < 1 ? 1 : attack - 2);
                break;
              case -3:
                layerGrid[k][i][6] = (attack - 1 < 1 ? 1 : attack - 1);
                break;
              case -2:
                layerGrid[k][i][6] = attack;
                break;
              case -4:
                layerGrid[k][i][6] = (attack + 1);
                break;
              case -6:
                layerGrid[k][i][6] = (attack + 2);
                break;
              case -8:
                layerGrid[k][i][6] = (attack + 3);
                break;
              // Code -1 takes column 6 from the first skillTable row whose column 45 matches the
              // entry's kind. If no row matches, column 6 stays 0.
              case -1:
                for (int j = 0; j < skillTable.length; j++) {
                  if (battleData.appearUnits[k][i][1] == skillTable[j][45]) {
                    layerGrid[k][i][6] = skillTable[j][6];
                    break;
                  }
                }
                break;
              default:
                layerGrid[k][i][6] = battleData.appearUnits[k][i][5];
              }

              layerGrid[k][i][7] = battleData.appearUnits[k][i][6];

              // Columns 8 to 13 are derived from the sprite's base stats scaled by column 6, so
              // column 6 must be final before these lookups.
              layerGrid[k][i][8] = combat.lookupValue(baseStats[0], layerGrid[k][i][6], 0);
              layerGrid[k][i][9] = combat.lookupValue(baseStats[1], layerGrid[k][i][6], 1);
              layerGrid[k][i][10] = combat.lookupValue(baseStats[2], layerGrid[k][i][6], 2);
              layerGrid[k][i][11] = combat.lookupValue(baseStats[3], layerGrid[k][i][6], 3);
              layerGrid[k][i][12] = combat.lookupValue(baseStats[4], layerGrid[k][i][6], 4);

              layerGrid[k][i][13] = combat.lookupValue(baseStats[5], layerGrid[k][i][6], 5);

              layerGrid[k][i][14] = baseStats[6];

              layerGrid[k][i][15] = battleData.appearUnits[k][i][7];

              layerGrid[k][i][16] = 2;

              layerGrid[k][i][17] = 0;
              layerGrid[k][i][18] = 0;
              layerGrid[k][i][19] = 0;
              layerGrid[k][i][20] = 0;

              layerGrid[k][i][21] = 0;

              // columns 22..28 keep a copy of the values in 8..14
              layerGrid[k][i][22] = layerGrid[k][i][8];
              layerGrid[k][i][23] = layerGrid[k][i][9];
              layerGrid[k][i][24] = layerGrid[k][i][10];
              layerGrid[k][i][25] = layerGrid[k][i][11];
              layerGrid[k][i][26] = layerGrid[k][i][12];
              layerGrid[k][i][27] = layerGrid[k][i][13];
              layerGrid[k][i][28] = layerGrid[k][i][14];

              layerGrid[k][i][29] = battleData.appearUnits[k][i][7];

              layerGrid[k][i][30] = battleData.appearUnits[k][i][11];
              layerGrid[k][i][31] = battleData.appearUnits[k][i][16];
              layerGrid[k][i][32] = battleData.appearUnits[k][i][15];
              layerGrid[k][i][33] = battleData.appearUnits[k][i][8];
              layerGrid[k][i][34] = battleData.appearUnits[k][i][9];
              layerGrid[k][i][35] = battleData.appearUnits[k][i][10];
              layerGrid[k][i][36] = battleData.appearUnits[k][i][12];
              layerGrid[k][i][37] = battleData.appearUnits[k][i][13];
              layerGrid[k][i][38] = battleData.appearUnits[k][i][14];

              layerGrid[k][i][39] = battleData.appearUnits[k][i][17];
              layerGrid[k][i][40] = battleData.appearUnits[k][i][18];
              layerGrid[k][i][41] = battleData.appearUnits[k][i][19];
              layerGrid[k][i][42] = battleData.appearUnits[k][i][20];
              layerGrid[k][i][43] = battleData.appearUnits[k][i][21];
              layerGrid[k][i][44] = battleData.appearUnits[k][i][22];

              // Columns 45 and 46 both start as the entry's kind.
              layerGrid[k][i][45] = (layerGrid[k][i][46] = battleData.appearUnits[k][i][1]);
            }
          }
          battleData.appearUnits = null;

          slotHover = 0;
          obstacleFocus = 0;
        }

      }

      // The effect animation plays frames 0 to 3 of the five loaded images, one frame every second
      // tick. The unit is added only once the last frame index is reached.
      if (phase2 < unitImages.length - 1) {
        if (isFrameReady(2)) {
          phase2 = ((byte)(phase2 + 1));
          mapView.centerOn(layerGrid[obstacleFocus][slotHover][1], layerGrid[obstacleFocus][slotHover][2]);
        }

      }
      else
      {
        phase2 = 0;

        if (visible) {
          // Each call adds one prepared row to the side named by damageBuffer and advances
          // slotHover. Once a group is exhausted, obstacleFocus moves to the next group. After the
          // last group, every temporary is cleared and true ends the step.
          int slot = units[damageBuffer[obstacleFocus]].add(layerGrid[obstacleFocus][(slotHover++)]);
          mapView.placeUnit(units[damageBuffer[obstacleFocus]].rows[slot][1], units[damageBuffer[obstacleFocus]].rows[slot][2], damageBuffer[obstacleFocus], slot);

          if (slotHover >= layerGrid[obstacleFocus].length) {
            obstacleFocus += 1;
            if (obstacleFocus >= damageBuffer.length) {
              damageBuffer = null;
              layerGrid = null;
              obstacleFocus = 0;
              slotHover = 0;
              unitImages = null;
              return true;
            }
          }
        } else {
          units[actionQueue[(actionCount - 1)][5]].appear(actionQueue[(actionCount - 1)][6]);
          unitImages = null;
          return true;
        }
      }
      return false;
    }

}
