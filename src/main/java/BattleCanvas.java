import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BattleCanvas extends Canvas implements Runnable {
   public byte[] actionCounts;
   public int battleTick;
   public int battleTime;
   public int[] scoreList;
   public byte[] tileData;
   public int[] levelData;
   public int[] unitData;
   public int[] rankData;
   public byte currentUnit;
   public byte attackerIndex;
   public byte phase;
   public byte mapPhase;
   public byte lastRow;
   public byte lastCol;
   public int[][][] mapCells;
   public boolean actionPending;
   public byte phase2;
   public int stageNumber;
   public byte turnCount;
   public int frameCounter;
   public byte flag;
   public byte subPhase;
   public boolean[] unitFlags;
   public byte[][] groupTable;
   public byte[] orderList;
   public byte[] rankList;
   public Image backgroundImage;
   public Image cursorImage;
   public String[] labelTexts;
   public Image[] iconImages;
   public Image[][] unitImages;
   public Image panelImage;
   public Image[] tileImages;
   public Image titleImage;
   public Image bannerImage;
   public Image[] effectImages;
   public Image[] numberImages;
   public Image arrowImage;
   public Image[] frameImages;
   public byte failCount;
   public GameCanvas host;
   public MapView mapView;
   public Level level;
   public SpriteData spriteData;
   public ScriptData input;
   public Dialog dialog;
   public Combat combat;
   public BattleSystem battleSystem;
   public BattleData battleData;
   public InfoView infoView;
   public BattleScreen battleScreen;
   public Unit[] units;
   public BattleScene battleScene;
   public Effect effects;
   public Actor[] actors;
   public EffectGroup effects2;
   public GameState aiPlayer;
   public SaveStore menuBar;
   public int chapterIndex;
   public int[][] rangeTable;
   public int activeA;
   public int[][] attackTable;
   public int actionCount;
   public boolean interrupted;
   public int[][] moveTable;
   public int textIndex;
   public String messageText;
   public int[][] positionTable;
   public int messageIndex;
   public String titleText;
   public boolean[] enemyFlags;
   public boolean[] allyFlags;
   public boolean[] doneFlags;
   public int animTick;
   public byte animFrame;
   public boolean animating;
   public byte[] marks;
   public byte markCount;
   public boolean shaking;
   public int frameIndex;
   public boolean scrolling;
   public int scrollX;
   public int scrollY;
   public int[][] pathTable;
   public int[][][] routeTable;
   public int[] routeX;
   public int[] routeY;
   private int[][] attackPathA;
   private int[][] attackPathB;
   private int cursorX;
   private int cursorY;
   private byte[] actionQueue2;
   private short damageValue;
   private short healValue;
   private byte hitCount;
   public int[] newPosition;
   private byte activeUnit;
   private byte targetUnit;
   private byte menuOffset;
   private byte[][] attackTargets2;
   private byte[][] moveRows;
   private int stageIndex;
   private int stageTotal;
   private int groupIndex;
   private byte[] confirmCodes;
   private byte defenderSecond;
   public byte[] moveTargets;
   public int[] damageList;
   public int[] healList;
   public int[] expList;
   public int expTotal;
   public byte resultType;
   public byte resultStep;
   public byte boomCount;
   public byte boomStep;
   public byte boomFrame;
   public boolean boomActive;
   public boolean pathBlocked;
   public byte[][] pathRows;
   public byte focusMode;
   public byte scrollCol;
   private String[][] dialogText;
   private Image[] cellImages;
   private int[][] costTable;
   private boolean costVisible;
   public int[][] terrainTable;
   public byte[][] terrainRows;
   public boolean autoMode;
   public int autoStep;
   public int roundNumber;
   private int clipX;
   private int clipY;
   private int clipWidth;
   private int clipHeight;
   private String creditsText;
   private int creditsY;
   private int creditsSpeed;
   private byte lastSelected;
   private int scoreTotal;
   private int scoreStep;
   private int[] actionSteps;
   private byte stepIndex;
   private int actionMode;
   private byte menuState;
   private boolean infoClosed;
   private boolean loadPending;
   private int[] robotMoves;
   private int[] counters;
   private int turnLimit;
   private boolean fogEnabled;
   private int shopPage;
   private int[] shopItems;
   private String[] shopNames;
   private int[][] shopPrices;
   private int[][] skillTable;
   public int battleSlot;
   public boolean battleOver;
   public Image introImage;
   public int[][] introPositions;
   public byte seqStep;
   public byte playerCount;
   public byte[][] introRows;
   public byte[] confirmFlags;
   public Image[] introImages;
   public byte[] confirmValues;
   public byte confirmIndex;
   public boolean confirmed;
   public byte introStep;
   public boolean exitRequested;
   public byte currentPlayer;
   public byte moveTargetCol;
   public byte moveStep;
   public int moveDistance;
   public byte moveDone2;
   private byte[][] healTargets;
   private boolean moveReady;
   private boolean moveCommitted;
   private byte healStep;
   private byte healFrame;
   public byte endStep;
   public byte endFrame;
   private static String[] stringCache;
   private static byte[] data;
   private int decodeIndex = 0;
   private int frameInterval;
   private long lastTime;
   private static long elapsed;
   private static MIDlet midlet;
   private Image imgOverlay;
   private byte magic = 2;
   private final byte[] keyStates = new byte[256];
   private int lastKeyCode;
   private int rc4J;
   private int hash0;
   private int hash1;
   private int hash2;
   private int hash3;
   private int randomSeed;
   private long seedTime;
   private int keyLength;
   private byte[] keyBytes;
   private int[] keyTable;
   private static int streamIndex;
   private static int constInt0 = -282501177;
   private static long constLong1 = -1256792633;
   private static int constInt2 = -624049017;
   private static long constLong3 = 3172583;
   private static int constInt4 = 19526;
   private static long constLong5 = -270746416;
   private static int constInt6 = -1312988850;
   private static long constLong7 = -1345944411;
   private static int constInt8 = 19526;
   private static long constLong9 = 1760009450;
   private static int constInt10 = -1620181059;
   private static long constLong11 = -500986963;
   private static int constInt12 = -745015639;
   private static long constLong13 = 3172583;
   private static int constInt14 = 466737406;
   private static long constLong15 = -1312988850;
   private static int constInt16 = 1181748058;
   private static long constLong17 = -1867857405;
   private static int constInt18 = 3172028;
   private static long constLong19 = -1814324598;

   // Loads the string table resource.
   static {
      stringCache = new String[20];
      data = new byte[512];
      streamIndex = 0;
      Object holder = null;
      byte[] buffer = new byte[512];
      try {
         InputStream resourceAsStream = "".getClass().getResourceAsStream("/_bb");
         resourceAsStream.read(data);
         resourceAsStream.close();
      } catch (Exception e) {
      }
   }

   public BattleCanvas(GameCanvas canvas) {
      this.actionCounts = new byte[4];
      this.battleTick = 500;
      this.phase = -1;
      this.mapPhase = -1;
      this.mapCells = new int[4][30][47];
      this.actionPending = false;
      this.flag = 30;
      this.labelTexts = new String[]{"\u72b6\u6001", "\u5f85\u673a", "\u653b\u51fb", "\u79fb\u52a8", "\u56de\u907f",
                                     "\u53cd\u51fb", "\u9632\u5fa1", "\u63f4\u62a4"};
      this.chapterIndex = 0;
      this.marks = new byte[30];
      this.cursorX = -1;
      this.cursorY = -1;
      this.newPosition = null;
      this.defenderSecond = -1;
      this.moveTargets = new byte[8];
      this.boomCount = 3;
      this.pathBlocked = false;
      this.roundNumber = 1;
      this.creditsText = null;
      this.creditsY = Screen.defaultState;
      this.lastSelected = -1;
      this.actionMode = -1;
      this.infoClosed = false;
      this.loadPending = false;
      this.robotMoves = new int[4];
      this.counters = new int[4];
      this.fogEnabled = true;
      this.shopPage = 0;
      this.skillTable = new int[][]{{-2}, {-2}, {-2}, {-2}, {-2}, {-2}};
      this.battleSlot = 20;
      this.seqStep = 0;
      this.playerCount = 3;
      this.confirmFlags = null;
      this.introImages = null;
      this.confirmValues = null;
      this.exitRequested = false;
      this.host = canvas;
      this.turnCount = 1;
      this.menuBar = new SaveStore();
      this.clearStatusFlags();
      this.clearMarks();
      this.input = new ScriptData();
      this.spriteData = new SpriteData();
      this.interrupted = true;
      this.battleData = new BattleData(canvas.resourceLoader);
   }

   private void resetGame2(){
      Screen.redraw = true; 
      this.resetCounter();
      this.resetSelection();
      this.resetAttackResult();
      this.resetDamage();
      this.resetPending();
      this.resetScores();
      this.clearMarks();
      this.failCount = 0;
      this.clipX = 0;
      this.clipY = 0;
      this.clipWidth = 0;
      this.clipHeight = 0;
      this.frameCounter = 0;
      this.phase2 = 0;
      this.shopPage = 0;
      this.frameIndex = 0;
      this.turnCount = 0;
      this.mapView = null;
      this.dialog = null;
      this.units = null;
      this.effects2 = null;
      this.aiPlayer = null;
      this.turnCount = 1;
      this.phase2 = 0;
      this.lastSelected = -1;
      this.scoreTotal = 0;
      this.actionSteps = null;
      this.dialogText = null;
      this.cellImages = null;
      this.costTable = null;
      this.bannerImage = null;
      this.defenderSecond = -1;
      this.currentUnit = 0;
      this.attackerIndex = 0;
      this.pathRows = null;
      this.focusMode = 0;
      this.scrollCol = 0;
      this.actionQueue2 = null;
      this.turnLimit = 0;
      this.robotMoves = null;
      this.robotMoves = new int[4];
      this.counters = null;
      this.counters = new int[4];
      this.fogEnabled = true;
      this.mapView = null;
      this.level = null;
      this.spriteData = null;
      this.input = null;
      this.dialog = null;
      this.combat = null;
      this.battleSystem = null;
      this.infoView = null;
      this.battleScreen = null;
      this.battleScene = null;
      this.actionCount = 0;
      this.activeA = 0;
      this.turnCount = 1;
      this.interrupted = true;
      GameCanvas.musicId = this.host.stateIdA;
      System.gc();
   }

   public final void render(Graphics g) {
	   if(Screen.state == 33){
		   drawState(g);
	   }else{
		   drawBase(g);
	   }
   }

   public final void onKey(int keyCode) {
	   if(Screen.state == 33){
		   dispatchState(keyCode);
	   }else{
		   dispatchKey(keyCode);
	   }
   }
   
   public final void resetState() {
	   this.chapterIndex = 0;
	   this.actionPending = false;
   }

   public final void update() {
      try {
         if (Screen.state != 33) {
            this.tickBase();
            return;
         }
         if (this.interrupted) {
            this.initState();
         }
         if (Screen.state == 33) {
            this.interrupted = this.tickState();
            return;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private void updateMove() {
      if(frameImages != null) {
         if(this.isFrameReady(5)) {
            if(this.moveDone2 == 0) {
               this.moveStep = ((byte)(this.moveStep + 1));
               if(this.moveStep >= this.frameImages.length - 1) {
                  this.moveDone2 = 1;
               }
            } else {
               this.moveStep = ((byte)(this.moveStep - 1));
               if(this.moveStep < 0) {
                  int row = this.mapView.selRow;
                  int col = this.mapView.selCol;
                  int slot = this.mapView.getCellLow(row, col);

                  this.units[this.currentUnit].stats[this.attackerIndex][16] = 3;
                  this.moveDistance = new Random().nextInt() >>> 1;
                  this.moveDistance %= this.input.codes[this.stageIndex][2];
                  this.moveDistance += this.input.codes[this.stageIndex][2];
                  int missing = this.units[this.healTargets[this.groupIndex - 1][this.menuOffset]].stats[slot][22] - this.units[this.healTargets[this.groupIndex - 1][this.menuOffset]].stats[slot][8];
                  this.units[this.healTargets[this.groupIndex - 1][this.menuOffset]].stats[slot][8] += this.moveDistance;
                  int[] targetStats = this.units[this.healTargets[this.groupIndex - 1][this.menuOffset]].stats[slot];
                  int healed = this.moveDistance;
                  int capped;
                  if(this.units[this.healTargets[this.groupIndex - 1][this.menuOffset]].stats[slot][8] > this.units[this.healTargets[this.groupIndex - 1][this.menuOffset]].stats[slot][22]) {
                     capped = this.units[this.healTargets[this.groupIndex - 1][this.menuOffset]].stats[slot][22];
                  } else {
                     capped = this.units[this.healTargets[this.groupIndex - 1][this.menuOffset]].stats[slot][8];
                  }

                  targetStats[8] = capped;
                  this.currentPlayer = this.healTargets[this.groupIndex - 1][this.menuOffset];
                  this.moveTargetCol = (byte)slot;
                  if(healed <= missing) {
                     missing = healed;
                  }

                  this.moveDistance = missing;
                  this.moveDone2 = 0;
                  this.moveStep = 0;
                  this.frameImages = null;
                  this.moveReady = false;
                  this.moveCommitted = true;
                  this.moveRows = (byte[][])null;
                  this.resetSelection();
               }
            }

         }
      }
   }

   private void onDigitKey(int key) {
      switch(key) {
      case 48:
         if(this.confirmFlags[this.confirmIndex] == 0) {
            this.confirmValues[this.confirmIndex] = 1;
            return;
         }

         this.confirmed = false;
         return;
      case 49:
         if(this.confirmFlags[this.confirmIndex] == 1) {
            this.confirmValues[this.confirmIndex] = 1;
            return;
         }

         this.confirmed = false;
         return;
      case 50:
         if(this.confirmFlags[this.confirmIndex] == 2) {
            this.confirmValues[this.confirmIndex] = 1;
            return;
         }

         this.confirmed = false;
         return;
      case 51:
         if(this.confirmFlags[this.confirmIndex] == 3) {
            this.confirmValues[this.confirmIndex] = 1;
            return;
         }

         this.confirmed = false;
         return;
      case 52:
         if(this.confirmFlags[this.confirmIndex] == 4) {
            this.confirmValues[this.confirmIndex] = 1;
            return;
         }

         this.confirmed = false;
         return;
      case 53:
         if(this.confirmFlags[this.confirmIndex] == 5) {
            this.confirmValues[this.confirmIndex] = 1;
            return;
         }

         this.confirmed = false;
         return;
      case 54:
         if(this.confirmFlags[this.confirmIndex] == 6) {
            this.confirmValues[this.confirmIndex] = 1;
            return;
         }

         this.confirmed = false;
         return;
      case 55:
         if(this.confirmFlags[this.confirmIndex] == 7) {
            this.confirmValues[this.confirmIndex] = 1;
            return;
         }

         return;
      case 56:
         if(this.confirmFlags[this.confirmIndex] == 8) {
            this.confirmValues[this.confirmIndex] = 1;
            return;
         }

         this.confirmed = false;
         return;
      case 57:
         if(this.confirmFlags[this.confirmIndex] == 9) {
            this.confirmValues[this.confirmIndex] = 1;
            return;
         }

         this.confirmed = false;
         return;
      default:
         return;
      }
   }

   private static void enterMainState() {
	   Screen.state = 21;
   }
   
   private void dispatchKey(int keyCode) {
      switch(Screen.state) {
      case 10:
         return;
      case 11:
         return;
      case 12:
         return;
      case 13:
         Screen.state = 14;
         return;
      case 14:
         this.actionPending = true;
         this.chapterIndex = keyCode;
         this.handleSelectKey(keyCode);
         return;
      case 15:
         this.actionPending = true;
         this.chapterIndex = keyCode;
         this.handleMapKey(keyCode);
         return;
      case 16:
         this.handleAuxKey(keyCode);
         return;
      case 17:
         return;
      case 19:
         this.handleUnitKey(keyCode);
         return;
      case 20:
         this.handleDialogKey(keyCode);
         return;
      case 21:
         if(this.actionPending) {
            this.handleGridKey(keyCode);
            return;
         }
         return;
      case 22:
         this.handleListKey(keyCode);
         return;
      case 23:
         this.handleStageKey(keyCode);
         return;
      case 24:
         return;
      case 25:
         return;
      case 26:
         return;
      case 27:
         this.handleSceneKey(keyCode);
         return;
      case 28:
         this.handlePanelKey(keyCode);
         return;
      case 29:
         this.handleSceneKey(keyCode);
         return;
      case 30:
         this.handleSoftKey(keyCode);
         return;
      case 31:
         this.handleTargetKey(keyCode);
         return;
      case 32:
         this.handleLevelKey(keyCode);
         return;
      case 34:
         this.advanceBattle();
         return;
      case 39:
         this.handleInfoKey(keyCode);
         return;
      case 40:
         this.handleMenuKey(keyCode);
         return;
      case 43:
         this.handleSlotKey(keyCode);
         return;
      case 46:
         Screen.state = 23;
         return;
      case 48:
         this.onDigitKey(keyCode);
         return;
      case 49:
         this.handleMoveKey(keyCode);
         return;
      case 51:
         enterMainState();
         return;
      default:
      }
   }

   private void handleSoftKey(int key) {
      switch(key) {
      case -7:
         for(int i = 0; i < this.moveTargets.length; i += 2) {
            if(this.moveTargets[i] != -1) {
               this.units[this.mapView.getCellType(this.moveTargets[i], this.moveTargets[i + 1])].stats[this.mapView.getCellLow(this.moveTargets[i], this.moveTargets[i + 1])][20] = 0;
            }
         }

         this.mapView.centerView(this.units[this.activeUnit].stats[this.targetUnit][1], this.units[this.activeUnit].stats[this.targetUnit][2]);
         Screen.state = 21;
         return;
      case -6:
      case -5:
      case 53:
         this.confirmCodes = new byte[]{3};
         int target = this.mapView.selRow;
         int index = this.mapView.selCol;
         this.defenderSecond = (byte)this.mapView.getCellLow(target, index);
         for(int i = 0; i < this.moveTargets.length; i += 2) {
            if(this.moveTargets[i] != -1) {
               this.units[this.activeUnit].stats[this.mapView.getCellLow(this.moveTargets[i], this.moveTargets[i + 1])][20] = 0;
            }
         }

         if(GameState.stateFlags[2] == 0) {
            this.clearStatusFlags();
            Screen.state = 9;
            Screen.mode = 0;
            return;
         }

         this.prepareBattle();
         this.clearStatusFlags();
         Screen.state = 17;
         return;
      case -4:
      case 54:
         target = this.units[this.activeUnit].stats[this.targetUnit][2] + 1;

         for(index = 1; index < this.moveTargets.length; index += 2) {
            if(this.moveTargets[index] == target) {
               this.mapView.centerView(this.moveTargets[index - 1], target);
               return;
            }
         }

         return;
      case -3:
      case 52:
         target = this.units[this.activeUnit].stats[this.targetUnit][2] - 1;

         for(index = 1; index < this.moveTargets.length; index += 2) {
            if(this.moveTargets[index] == target) {
               this.mapView.centerView(this.moveTargets[index - 1], target);
               return;
            }
         }

         return;
      case -2:
      case 56:
         target = this.units[this.activeUnit].stats[this.targetUnit][1] + 1;

         for(index = 0; index < this.moveTargets.length; index += 2) {
            if(this.moveTargets[index] == target) {
               this.mapView.centerView(target, this.moveTargets[index + 1]);
               return;
            }
         }

         return;
      case -1:
      case 50:
         target = this.units[this.activeUnit].stats[this.targetUnit][1] - 1;

         for(index = 0; index < this.moveTargets.length; index += 2) {
            if(this.moveTargets[index] == target) {
               this.mapView.centerView(target, this.moveTargets[index + 1]);
               return;
            }
         }

         return;
      default:
      }
   }

   private void handleMenuKey(int key) {
      if(!this.infoClosed && this.menuState == 2) {
         switch(key) {
         case -7:
            this.menuState = 0;
            Screen.state = 23;
            break;
         case -6:
         case -5:
         case 53:
            this.infoClosed = true;
            return;
         default:
            break;
         }
         return;
      }
      if(this.menuState == 0) {
         this.aiPlayer.onKey(key);
         switch(key) {
         case -7:
            Screen.state = 23;
            break;
         case -6:
         case -5:
         case 53:
            switch(this.menuBar.readFlag("saveLammiro")) {
            case 0:
               this.menuState = 2;
               return;
            case 1:
               return;
            case 2:
               this.menuState = 1;
               break;
            default:
               break;
            }
            return;
         default:
            break;
         }
      }
   }

   private void handleInfoKey(int key) {
      if(!this.infoClosed) {
         this.aiPlayer.onKey(key);
         switch(key) {
         case -7:
            Screen.state = 23;
            break;
         case -6:
         case -5:
         case 53:
            switch(this.menuBar.readFlag("saveLammiro")) {
            case 0:
               this.infoClosed = true;
               return;
            case 1:
               return;
            default:
               return;
            }
         default:
            break;
         }
      }
   }

   private void handleMapKey(int key) {
      this.mapView.onKey(key);
      if (key == -6) {
         Screen.state = 14;
      }
   }

	private void handleSelectKey(int key) {
		if (tileData[currentUnit] == 1) {
			mapView.onKey(key);
			switch (key) {
			case -6:
				Screen.state = 50;
				Screen.subState = 1;
				return;
			case -5:
			case '5':
				int currentRow = mapView.selRow;
				int currentCol = mapView.selCol;
				int unitIndex = mapView.getCellType(currentRow, currentCol);
				int stateIndex = mapView.getCellLow(currentRow, currentCol);
				if (stateIndex < 31) {
					if (unitIndex == currentUnit
							&& units[unitIndex].stats[stateIndex][16] != 3) {
						planMoves(unitIndex, stateIndex, false);
						lastRow = currentUnit;
						lastCol = attackerIndex;
						currentUnit = (byte) unitIndex;
						attackerIndex = (byte) stateIndex;
					} else {
						actionQueue2[0] = 0;
						resetKeyDelay(units[unitIndex].stats[stateIndex][1]);
						phase = (byte) unitIndex;
						mapPhase = (byte) stateIndex;
					}
					Screen.state = 21;
					return;
				}
				int cellValue;
				if ((cellValue = this.mapView.getCellValue(currentRow, currentCol)) != 60) {
					if (stateIndex < 31) {
						if (cellValue / 10 == this.currentUnit) {
							this.handleSelection(currentRow, currentCol, 1);
						} else {
							this.handleSelection(currentRow, currentCol, 2);
						}
					} else {
						this.handleSelection(currentRow, currentCol, 3);
					}

					if (this.actionQueue2[0] != -1) {
						Screen.state = 21;
						return;
					}
					break;
				}
				Screen.state = 22;
				this.resetPending();
				break;
			default:
				break;
			}
		}
	}

	private void handleAuxKey(int key) {
		if (input.codes[stageIndex][7] == 2) {
			battleScene.onKey(key);
		}
	}

	private void handleTargetKey(int key) {
		if (tileData[currentUnit] == 1) {
			switch (key) {
			case -7:
				if (!autoMode) {
					attackPathA = null;
					attackPathB = null;
					mapView.walkable = null;
					Screen.state = 21;
					mapView.centerView(
							units[currentUnit].stats[attackerIndex][1],
							units[currentUnit].stats[attackerIndex][2]);
					planMoves(currentUnit, attackerIndex, false);
					return;
				}
				return;
			case -6:
			case -5:
			case '5':
				int selRow = mapView.selRow;
				int selCol = mapView.selCol;
				int cellLow = this.mapView.getCellLow(selRow, selCol);
				if ((cellLow < 31 || !mapView.walkable[selRow][selCol])
						&& (attackerIndex != mapView.getCellLow(selRow, selCol) || currentUnit != mapView
								.getCellType(selRow, selCol))) {
					return;
				}
				cursorX = (byte) units[currentUnit].stats[attackerIndex][1];
				cursorY = (byte) units[currentUnit].stats[attackerIndex][2];
				if (mapView.getCellLow(cursorX, cursorY) == attackerIndex)
					mapView.setCellPacked(
							units[currentUnit].stats[attackerIndex][1],
							units[currentUnit].stats[attackerIndex][2], 0, 31);
				units[currentUnit].setPath(attackerIndex, attackPathB);
				attackPathA = null;
				attackPathB = null;
				mapView.walkable = null;
				mapView.setCellPacked(mapView.selRow, mapView.selCol,
						currentUnit, attackerIndex);
				Screen.state = 44;
				return;
			default:
				mapView.onKey(key);
				attackPathB = mapView.findPath(
						units[currentUnit].stats[attackerIndex][1],
						units[currentUnit].stats[attackerIndex][2],
						mapView.selRow, mapView.selCol);
			}
		}
	}

	private void handleMoveKey(int key) {
		if (tileData[currentUnit] == 1) {
			switch (key) {
			case -7:
				dialogText = units[currentUnit].buildInfo(input, attackerIndex);
				for (int row = 0; row < healTargets.length; row++) {
					if ((attackTargets2[row] == null)
							&& (healTargets[row] == null))
						dialogText[row + 1][dialogText[row + 1].length - 2] = "0";
				}
				Screen.state = 43;
				battleSystem.setRows(dialogText);
				moveRows = (byte[][]) null;
				return;
			case -6:
			case -5:
			case '5':
				if (!exitRequested) {
					exitRequested = true;
					moveReady = true;
				}
				return;
			case -4:
			case -1:
			case '2':
			case '6':
				if (menuOffset < healTargets[(groupIndex - 1)].length - 2) {
					menuOffset += 2;
				} else {
					menuOffset = 0;
				}
				mapView.centerView(
						units[healTargets[(groupIndex - 1)][menuOffset]].stats[healTargets[(groupIndex - 1)][(menuOffset + 1)]][1],
						units[healTargets[(groupIndex - 1)][menuOffset]].stats[healTargets[(groupIndex - 1)][(menuOffset + 1)]][2]);
				return;
			case -3:
			case -2:
			case '4':
			case '8':
				if (menuOffset > 1) {
					menuOffset -= 2;
				} else {
					menuOffset = (byte) (healTargets[(groupIndex - 1)].length - 2);
				}
				mapView.centerView(
						units[healTargets[(groupIndex - 1)][menuOffset]].stats[healTargets[(groupIndex - 1)][(menuOffset + 1)]][1],
						units[healTargets[(groupIndex - 1)][menuOffset]].stats[healTargets[(groupIndex - 1)][(menuOffset + 1)]][2]);
				return;
			}
			return;
		}
	}
}
