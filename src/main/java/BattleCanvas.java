/*
 * Runs the battle screens of a turn-based tactics game on a MIDP Canvas. The host calls update,
 * render and onKey each frame, and each of them branches on the shared Screen.state; state 33
 * hands control to a scripted scene whose current step is Screen.subState. Loading advances one
 * percent per frame through loadStep, and scripted scenes take rows from actionQueue one at a time
 * through stepLoading. Player input, the computer turn and the battle setups all work on the same
 * units stat rows, the cell packing in mapView, the current side and unit indices, and the
 * frameCounter behind isFrameReady. When a row of the event, win or lose tables fires, its action
 * list replaces actionQueue and the screen moves to state 33. A second constructor instead runs a
 * timed splash on its own thread: it decrypts and checks a bundled resource with RC4 and SHA-1,
 * shows the image inside it, and then starts the game through the MIDlet.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class BattleCanvas extends Canvas implements Runnable {
   /**
    * Number of units each side holds, kept by addUnitCount. A side normally stops at 15, and that
    * cap is what lets the computer decide whether it may buy. clearUnitCounts and countUnits
    * rebuild the counts when a game or stage is loaded.
    */
   public byte[] unitCounts;
   /**
    * Experience needed for one level in gainExperience. It starts at 500 and is replaced by
    * statShorts2[1] when loadStatTables runs, so a stage can change the pace of levelling.
    */
   public int expPerLevel;
   /**
    * Number of sides in the battle. It sizes funds, damageTaken, energyCosts and aiPurchases, and
    * nextSide wraps back to side 0 when currentSide reaches it.
    */
   public int sideCount;
   /**
    * Background colour of each side's turn banner, drawn by drawTurnInfo while state 18 is shown.
    */
   public int[] sideColors;
   /**
    * Control code for each side. Code 1 takes key input, code 2 runs updateRobotAi, and code 0 is
    * passed over by selectNextActiveSide. Script step 18 can change an entry through setUnitState,
    * which is how a scene hands a side to the player or the computer.
    */
   public byte[] sideControl;
   /**
    * Presence flag for each side. A value of 1 means the side's units are drawn and counted, and a
    * value of 0 makes selectNextActiveSide skip it, as happens after transferUnits empties a side.
    */
   public int[] sidePresent;
   /**
    * Music id for each side. It is played when the side's turn starts and again after each
    * animated battle in playTurn.
    */
   public int[] sideMusic;
   /**
    * Funds for each side. initBattleState gives every side 2000 on a new stage, purchases subtract
    * spriteData.prices, and the array is stored in the saveMWfunds record.
    */
   public int[] funds;
   /**
    * Side whose turn it is. It indexes units, sideControl and most of the per-side arrays.
    */
   public byte currentSide;
   /**
    * Stats row of the acting unit inside units[currentSide]. advanceToNextUnit and selectFirstUnit
    * move it to the first live unit whose stat 16 is not 3.
    */
   public byte attackerIndex;
   /**
    * Side and row of a unit opened only for viewing, or -1 while none is open. Cancel in
    * handleCommandKey resets it.
    */
   public byte inspectSide;
   public byte inspectUnit;
   /**
    * Selection saved when the player picks another unit of the side, so that cancel in
    * handleCommandKey can put currentSide and attackerIndex back.
    */
   public byte savedSide;
   public byte savedUnit;
   /**
    * Preset unit rows from the stage file: 4 sides, 30 slots and 47 stat fields each. initUnits
    * copies them into the Unit objects, and the grid is then dropped to free memory.
    */
   public int[][][] mapGrid;
   /**
    * Set by a key press in the map states and by a command menu that has finished sliding in.
    * While it is set, updateState repeats heldKey every few frames, and dispatchState reads it as
    * a confirmation in scripted scenes.
    */
   public boolean actionPending;
   /**
    * Frame index shared by the appear, vanish and explosion animations. Each user sets it back to
    * 0 when its own sequence ends, so only one of these animations may run at a time.
    */
   public byte animationFrame;
   /**
    * Colour used for the turn banner and the menu text. stepFadeColor raises it by 0x111111 per
    * call, so the text fades in from black.
    */
   public int fadeColor;
   /**
    * Turn number. It grows each time nextSide wraps back to side 0, and timed triggers compare it
    * with turnLimit.
    */
   public byte turnCount;
   /**
    * Counter shared by every isFrameReady call. Any call that returns true resets it, so waits
    * running in the same frame affect each other.
    */
   public int frameCounter;
   /**
    * Number of frames the turn banner of state 18 stays up before triggers and healing are
    * checked.
    */
   public byte turnBannerFrames;
   /**
    * Highlighted row of the end-turn menu: 0 ends the turn and 1 shows the win and loss
    * conditions. It is also reset to 0 whenever a menu is rebuilt.
    */
   public byte turnMenuRow;
   /**
    * One flag for each command id 0 to 7, set after that command's help dialog has been shown
    * once. The flags are stored in slots 14 to 21 of the main save array.
    */
   public boolean[] hintShown;
   /**
    * Row and column of each building. cellOwners and cellValues use the same index.
    */
   public byte[][] cellPositions;
   /**
    * Side that owns each building in cellPositions, or -1 when no side holds it. The computer's
    * purchase check looks for entries equal to the current side.
    */
   public byte[] cellOwners;
   /**
    * Value written back into each building cell by initBattleState. The tens digit is an owner
    * code and the units digit is 0 for a cell that sells units.
    */
   public byte[] cellValues;
   /**
    * Soft-key images drawn by drawButtons at the lower corners, loaded by loadResources from the
    * ids in battleData.imageIds.
    */
   public Image leftButtonImage;
   public Image rightButtonImage;
   public String[] commandLabels;
   /**
    * Five frames of the appear and vanish animation. They are loaded from appearImageIds on first
    * use and set to null when the animation ends.
    */
   public Image[] appearImages;
   /**
    * Unit images for each sprite type, with four slots filled by loadTileImages. The shop in
    * handleSelection shows slot 0 of the first type on sale.
    */
   public Image[][] spriteImages;
   public Image startBarImage;
   /**
    * Explosion frames, boomCount of them, loaded from /boom/<n>.bin when first needed and dropped
    * after each explosion.
    */
   public Image[] boomImages;
   public Image bottomButtonImage;
   /**
    * Win or loss banner revealed by showLogo. It stays null while no banner is loaded.
    */
   public Image bannerImage;
   /**
    * Three slash frames. drawEffect loads them on first use and keeps them for later actions.
    */
   public Image[] slashImages;
   public Image[] dialogImages;
   /**
    * Marker drawn by drawMarker on the move target cell while that cell is marked walkable.
    */
   public Image flagImage;
   /**
    * Three frames of the heal effect. drawHealEffect loads them, and updateHeal clears them once
    * the heal is applied.
    */
   public Image[] healImages;
   /**
    * Count of story scrolls that were finished or skipped.
    */
   public byte sceneProgress;
   /**
    * Owning canvas. It supplies the music player, the music ids and the resource loader handed to
    * battleData.
    */
   public GameCanvas host;
   /**
    * Tile map that holds the cell packing, the cursor (selRow, selCol) and the view position.
    * loadImages replaces it on every stage load.
    */
   public TileMap mapView;
   public Level level;
   public SpriteData spriteData;
   /**
    * Script and weapon table. Each row of codes is read by column: 0 is the kind (6 heals), 2 and
    * 3 the damage range, 4 and 5 the minimum and maximum distance, 7 the attack kind and 10 the
    * energy cost.
    */
   public ScriptData input;
   public DialogBox dialog;
   /**
    * Stat calculator. lookupValue scales base stats by level, compute 40 gives damage, and compute
    * 42 gives the percentages that rollChance tests.
    */
   public StatCalc combat;
   /**
    * Panel shared by unit info, the weapon lists and the shop. Its onKey returns the chosen row,
    * or -2 while nothing has been chosen.
    */
   public MenuPanel menuPanel;
   /**
    * Stage and resource loader. Values are copied out of its fields and those fields are then set
    * to null, so only this canvas keeps them.
    */
   public BattleData battleData;
   /**
    * Chapter title animation. It is present while subState 0 runs, and checkTransition clears it
    * when update returns false.
    */
   public StageAnimation chapterCard;
   /**
    * Story text scroller of subState 1. It is cleared once hasLinesLeft(scrollStopY) is false or
    * the cancel key is pressed.
    */
   public CreditsScroller storyScroller;
   /**
    * One Unit per side. Each stats row has 47 fields: 0 type (-1 for an empty slot), 1 and 2 tile
    * row and column, 3 and 4 pixel y and x, 5 experience, 6 level, 8 and 9 current HP and energy,
    * 16 action state (3 means finished), 22 and 23 the HP and energy maxima, 45 kind and 46
    * portrait.
    */
   public Unit[] units;
   /**
    * Animated battle used when GameState.soundSettings[2] is 0. The setup methods build it, and
    * states 16 and 35 step it.
    */
   public BattleScene battleScene;
   /**
    * Battle resolver used when GameState.soundSettings[2] is 1. Its advance result drives
    * handleBattleResult.
    */
   public BattleSequence battleEngine;
   /**
    * Pool of records that computeRange uses as its breadth-first queue.
    */
   public TileRecord[] effects;
   public MainMenuScreen battleMenu;
   /**
    * Settings, help, about and save panels. initGameState creates it on demand, and it is dropped
    * when the pause menu closes.
    */
   public GameState gameState;
   public SaveStore saveStore;
   /**
    * Last key pressed in states 14 and 15. updateState repeats it while actionPending stays set.
    */
   public int heldKey;
   /**
    * Trigger rows. Field 0 is the Screen.stateId at which the row is tested, the following fields
    * are the condition, and the values after Integer.MIN_VALUE are the action list that
    * markTriggered loads.
    */
   public int[][] eventTriggers;
   /**
    * Index of the last row chosen from each trigger list. These indexes are saved in the main save
    * array.
    */
   public int lastEvent;
   /**
    * Scripted action rows. Field 0 becomes Screen.subState and the remaining fields are its
    * arguments. The row at actionCount - 1 is the one being run.
    */
   public int[][] actionQueue;
   public int actionCount;
   /**
    * True once the current scripted step has finished, so update may take the next row from
    * actionQueue.
    */
   public boolean sceneStepDone;
   public int[][] winTriggers;
   public int lastWin;
   /**
    * Win condition text. drawInfoPanel splits it at a full-width colon into a heading and a body;
    * loseText works the same way.
    */
   public String winText;
   public int[][] loseTriggers;
   public int lastLose;
   public String loseText;
   /**
    * Fired flags kept parallel to each trigger table. checkTriggers skips rows that have already
    * fired.
    */
   public boolean[] eventFired;
   public boolean[] winFired;
   public boolean[] loseFired;
   /**
    * Load position from 0 to 100. loadStep does work at fixed values and adds 1 per frame, and
    * drawLoading shows it as a percentage.
    */
   public int loadProgress;
   /**
    * Height of each black stripe in the scene transition. It grows by 2 per frame in subState 126.
    */
   public byte stripeHeight;
   /**
    * Set by fillStripes once the stripes cover the screen, which ends the transition.
    */
   public boolean stripesDone;
   /**
    * One entry for each of the 30 unit slots. A value of -1 means the slot has nothing to show in
    * the terrain healing pass.
    */
   public byte[] marks;
   /**
    * Unit slot whose terrain healing is shown in state 36. A value equal to marks.length ends the
    * pass.
    */
   public byte healingSlot;
   public boolean healingShown;
   /**
    * Row of mapView.entryTable for the healed unit's cell. Column 6 of that row is the amount of
    * HP restored.
    */
   public int healingEntry;
   /**
    * Set when a healed unit has stat 8 at 0 or below, so its explosion follows once the number has
    * been shown.
    */
   public boolean healingDestroyed;
   /**
    * Position within appearRows while new units are being added: the unit within the current
    * group, and the group.
    */
   public int appearIndex;
   public int appearGroup;
   /**
    * Per-unit rows of scene frame data read by loadSceneFrames. The array is dropped once it has
    * been applied.
    */
   public int[][] unitUpdates;
   /**
    * Prepared 47-field rows for each appear group. They are added one per animation to the side
    * named in appearSides.
    */
   public int[][][] appearRows;
   public int[] appearSides;
   /**
    * Resource numbers of the five appear frames, taken from battleData.effectData.
    */
   public int[] appearImageIds;
   /**
    * Cells [row, column] the unit can move to, from computeRange. They are drawn green in state
    * 31.
    */
   private int[][] reachableCells;
   /**
    * Path from the unit to the cursor, from mapView.findPath. It is drawn yellow and passed to
    * Unit.setPath when the move is confirmed.
    */
   private int[][] movePath;
   /**
    * Tile the unit stood on before its confirmed move, or -1. Cancel in handleCommandKey uses it
    * to put the unit back.
    */
   private int cursorX;
   private int cursorY;
   /**
    * Command menu entries. Up to 8 command ids are filled from the front and ended by -1, and
    * resetSelection sets all of them back to -1.
    */
   private byte[] commandIds;
   /**
    * Menu position. resetCommandMenu parks it at the right edge, and slideCommandMenu moves it in
    * to x 112.
    */
   private short commandMenuX;
   private short commandMenuY;
   /**
    * Highlighted entry in commandIds. The left and right keys move it with wrap-around.
    */
   private byte commandIndex;
   /**
    * Free cell found by step 7 of a scripted move. Step 8 moves the unit there.
    */
   public int[] newPosition;
   /**
    * Defender side and row for the current attack. playTurn sets both to -1 once it has finished
    * the fight.
    */
   private byte targetSide;
   private byte targetUnit;
   /**
    * Even offset into a list of side and slot pairs: pair n sits at 2n and 2n + 1.
    */
   private byte targetOffset;
   /**
    * For each weapon row of the selected unit, the side and slot pairs of enemy units in range, or
    * null when there are none.
    */
   private byte[][] enemyTargets;
   /**
    * Cells [row, column] in the chosen weapon's range ring. They are drawn yellow while a target
    * is being chosen.
    */
   private byte[][] weaponCells;
   /**
    * Row of input.codes for the attacker's weapon.
    */
   public int weaponId;
   /**
    * Row of input.codes for the weapon the defender counters with.
    */
   private int defenderWeaponId;
   /**
    * Row picked in the weapon list, counted from 1. Target lists are read at groupIndex - 1.
    */
   private int groupIndex;
   /**
    * Reaction choice for the defender. Field 0 is -1 or 0 for a plain hit (0 with guard), 1 for a
    * counter (field 1 then holds the weapon), 2 for evade and 3 for support. The loading path in
    * loadStep reads it.
    */
   private byte[] eventResult;
   /**
    * Slot of the ally that takes the hit in place of targetUnit, or -1. playTurn clears it after
    * one fight.
    */
   public byte supportSlot;
   /**
    * Up to four row and column pairs of allies next to the target. A value of -1 marks an unused
    * entry.
    */
   public byte[] supportCells;
   /**
    * Damage for each side from the last exchange. playTurn subtracts it from stat 8, and
    * resetDamage then clears it.
    */
   public int[] damageTaken;
   /**
    * Energy cost for each side in the last exchange. playTurn subtracts it from stat 9.
    */
   public int[] energyCosts;
   /**
    * Experience earned in the last fight: [0] for the attacker and [1] for the defender.
    * gainExperience adds it to the units and then clears it.
    */
   public int[] attackResult;
   /**
    * Larger damage figure of the digit mini-game. When the mini-game is won, playTurn uses it in
    * place of the defender's damage.
    */
   public int bonusDamage;
   /**
    * Unit that finishExplosion removes and drawExplosion draws.
    */
   public byte destroyedSide;
   public byte destroyedSlot;
   /**
    * Number of explosion frames.
    */
   public byte boomCount;
   /**
    * Unit that gained a level. State 37 centres the view on it and draws its level-up display.
    */
   public byte levelUpSide;
   public byte levelUpSlot;
   public boolean levelUpShown;
   /**
    * When set, the computer's move step leaves the unit's old cell packed.
    */
   public boolean pathBlocked;
   /**
    * Computer plan rows from level.planActions. Field 0 is the action code and the rest are its
    * arguments.
    */
   public byte[][] aiPlan;
   /**
    * Stage of the computer turn: 0 reset, 1 buy, 2 plan, 3 run the plan rows, 4 wait after a
    * purchase.
    */
   public byte aiStep;
   /**
    * Current row of aiPlan. It advances as each planned action ends.
    */
   public byte aiPlanRow;
   /**
    * Text rows from Unit.buildInfo. Row 0 is a header, column 7 holds the weapon id, and the
    * second-to-last column is set to "0" to mark a row as unusable.
    */
   private String[][] weaponRows;
   private Image[] infoPortraits;
   private int[][] infoStats;
   private boolean noFundsShown;
   /**
    * Unit types each side can buy, used by the shop page and by the computer's purchases.
    */
   public int[][] buyLists;
   /**
    * Planned purchase for each side. Field 0 indexes buyLists and fields 2 and 3 are the target
    * cell. clearAiPurchases fills it with -1.
    */
   public byte[][] aiPurchases;
   /**
    * Set after a purchase is paid for, until the unit is placed or advanceToNextUnit clears it.
    */
   public boolean buying;
   public int boughtType;
   /**
    * Level of a bought unit: 1 for the player, or the level computed for a computer side.
    */
   public int boughtLevel;
   /**
    * Clip rectangle that reveals bannerImage a little more on each frame.
    */
   private int clipX;
   private int clipY;
   private int clipWidth;
   private int clipHeight;
   /**
    * Credits text, with lines separated by '^'. It is created on first use in updateCredits.
    */
   private String creditsText;
   /**
    * Y position of the first credits line. It decreases by 1 per frame.
    */
   private int creditsY;
   /**
    * Y position of the last credits line drawn. Once it is negative, the text has left the screen.
    */
   private int creditsEndY;
   /**
    * Slash step (4 or 5) chosen by buildSteps mode 1.
    */
   private byte slashStep;
   /**
    * Position within actionSteps, the step list of the current scripted action.
    */
   private int actionStep;
   private int savedSpriteId;
   private int[] actionSteps;
   /**
    * Frame counter for the explosion and slash steps. It is reset when each step finishes.
    */
   private byte effectFrame;
   /**
    * Sequence kind set by buildSteps: 0 relocate, 1 slash, 2 explosion.
    */
   private int actionMode;
   /**
    * Save screen phase: 0 menu, 1 write new records, 2 overwrite prompt.
    */
   private byte menuState;
   /**
    * Set when the player has confirmed a save. Only then does state 40 call saveGame.
    */
   private boolean recordConfirmed;
   /**
    * Set by saveGame once the records are written. State 40 then returns to Screen.returnState.
    */
   private boolean saveDone;
   /**
    * Units lost by each side, counted in finishExplosion. checkCounter compares these counts with
    * lossLimits.
    */
   private int[] lossCounts;
   private int[] lossLimits;
   /**
    * Last turn allowed by the active timed trigger.
    */
   private int turnLimit;
   /**
    * True while the next timed trigger still has to compute turnLimit.
    */
   private boolean turnLimitPending;
   /**
    * Number of dialogue lines advanced in runDialogue. It is reset when the dialogue ends.
    */
   private int shopPage;
   /**
    * Dialogue data from battleData: the speaker index for each line, the line texts and, for each
    * speaker, the map focus.
    */
   private int[] dialogueSpeakers;
   private String[] dialogueLines;
   private int[][] dialogueFocus;
   /**
    * Six stat rows carried from one stage to the next. A row holding only -2 is free.
    */
   private int[][] savedRecords;
   /**
    * Scroll position passed to storyScroller.hasLinesLeft to decide when the story has ended.
    */
   public int scrollStopY;
   /**
    * True while a type 11 win trigger's goal tiles are drawn on the map.
    */
   public boolean goalTilesShown;
   public Image goalTileImage;
   /**
    * Goal tiles as [row, column] pairs taken from a type 11 win trigger.
    */
   public int[][] goalTiles;
   /**
    * Progress of a scripted removal: the entries done so far, and the action-row index of the unit
    * being removed (entries start at 3).
    */
   public byte removedCount;
   public byte removeEntry;
   /**
    * Cell data for each owner code and building kind. The row is the owner code (a side number, 4
    * or 5), and column 0 is for cells whose units digit is 0, column 1 for the rest.
    */
   public byte[][] fxTable;
   /**
    * Four distinct digits the player must type in state 48. A null value also marks that state 48
    * has not been set up yet.
    */
   public byte[] codeDigits;
   /**
    * Eight digit glyphs: entries 0 to 3 from /lzn/0<d>.bin and entries 4 to 7 from /lzn/<d>.bin.
    */
   public Image[] digitImages;
   /**
    * State of each code digit: 0 waiting, 1 just typed, 2 counted.
    */
   public byte[] digitsHit;
   public byte digitIndex;
   /**
    * Cleared by the first wrong digit key, which ends state 48.
    */
   public boolean noWrongDigit;
   /**
    * Ticks of the time limit in state 48, one every 10 frames, up to 10.
    */
   public byte codeTicks;
   /**
    * Set by the first confirm in state 49, so the heal starts only once.
    */
   public boolean healChosen;
   public byte healedSide;
   /**
    * Unit that received the heal, used by drawHealEffect to show the amount.
    */
   public byte healedSlot;
   public byte healImageFrame;
   /**
    * HP actually restored by the last heal.
    */
   public int healAmount;
   /**
    * 0 while the heal frames count up, 1 while they count back down.
    */
   public byte healRewinding;
   /**
    * For each weapon row, the side and slot pairs of wounded allies in range, or null when there
    * are none.
    */
   private byte[][] healTargets;
   /**
    * True while the heal animation plays. drawHealEffect then draws only the effect frame.
    */
   private boolean healPlaying;
   private boolean healApplied;
   /**
    * Side and slot that started the attack. checkPosition reads them after currentSide or
    * attackerIndex may have changed.
    */
   private byte actingSide;
   private byte actingSlot;
   /**
    * Cursor cell stored in a save. loadStep centres the map on it after reloading.
    */
   public byte savedCursorRow;
   public byte savedCursorCol;
   /**
    * Twenty strings built from the first 80 bytes of the decrypted payload. paint decodes them one
    * per splash frame.
    */
   private static String[] checkStrings;
   /**
    * Raw bytes of the /_bb resource, at most 512. initResources replaces them with the decrypted
    * payload and then sets the field to null.
    */
   private static byte[] data;
   /**
    * Next entry of checkStrings that paint will decode.
    */
   private int decodeIndex = 0;
   /**
    * Length of a splash frame in milliseconds.
    */
   private int frameDelay;
   /**
    * Splash length in milliseconds. run counts elapsed up to this value.
    */
   private long splashDuration;
   /**
    * Splash time counted in whole frames of frameDelay rather than in clock time.
    */
   private static long elapsed;
   private static MIDlet midlet;
   private Image splashImage;
   /**
    * Value that byte 0 of the payload must hold for decryptPayload to accept it.
    */
   private byte payloadVersion = 2;
   /**
    * RC4 permutation of 256 bytes. rc4I and rc4J keep its two indices between rc4Crypt calls.
    */
   private final byte[] rc4State = new byte[256];
   private int rc4I;
   private int rc4J;
   /**
    * Running SHA-1 state: five chaining values, the number of bits hashed, a 64-byte block buffer
    * and the 80-word schedule.
    */
   private int sha1H0;
   private int sha1H1;
   private int sha1H2;
   private int sha1H3;
   private int sha1H4;
   private long sha1BitCount;
   private int sha1BufferLength;
   private byte[] sha1Buffer;
   private int[] sha1Words;
   /**
    * 0 while the splash runs. run raises it when the splash ends, and until then safeTimeMillis,
    * openResource and currentDisplayable return 0 or null.
    */
   private static int runState;
   /**
    * Fixed values held in static fields. expectedHash12, expectedHash15 and expectedHash19 are the
    * ones the hashMismatch methods compare against.
    */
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
   private static int expectedHash12 = -745015639;
   private static long constLong13 = 3172583;
   private static int constInt14 = 466737406;
   private static long expectedHash15 = -1312988850;
   private static int constInt16 = 1181748058;
   private static long constLong17 = -1867857405;
   private static int constInt18 = 3172028;
   private static long expectedHash19 = -1814324598;

   // Loads the string table resource.
   static {
      // Sizes the tables and reads the /_bb resource once per class load. A single read call fills
      // data with as many bytes as the stream delivers, up to 512. Any exception, including a null
      // stream when the resource is absent, is ignored, and the bytes that were not read stay 0.
      checkStrings = new String[20];
      data = new byte[512];
      runState = 0;
      Object holder = null;
      byte[] buffer = new byte[512];
      try {
         InputStream resourceAsStream = "".getClass().getResourceAsStream("/_bb");
         resourceAsStream.read(data);
         resourceAsStream.close();
      } catch (Exception e) {
      }
   }

   /**
    * Constructor used by the game canvas. It sets the defaults the loaders rely on, such as unused
    * support cells and marks (-1), a first turn of 1 and six free savedRecords rows, and creates
    * the save store, script table, sprite table and stage loader.
    */
   public BattleCanvas(GameCanvas canvas) {
      this.unitCounts = new byte[4];
      this.expPerLevel = 500;
      this.inspectSide = -1;
      this.inspectUnit = -1;
      this.mapGrid = new int[4][30][47];
      this.actionPending = false;
      this.turnBannerFrames = 30;
      // Labels are indexed by the ids in commandIds, and drawHeader shows
      // commandLabels[commandIds[commandIndex]]. The order must match the ids handled in
      // handleCommandKey: 0 info, 1 wait, 2 weapons, 3 move, 4 evade, 5 counter, 6 guard and 7
      // support.
      this.commandLabels = new String[]{"\u72b6\u6001", "\u5f85\u673a", "\u653b\u51fb", "\u79fb\u52a8", "\u56de\u907f",
                                     "\u53cd\u51fb", "\u9632\u5fa1", "\u63f4\u62a4"};
      this.heldKey = 0;
      // Thirty entries, one for each unit slot of a side.
      this.marks = new byte[30];
      this.cursorX = -1;
      this.cursorY = -1;
      this.newPosition = null;
      this.supportSlot = -1;
      this.supportCells = new byte[8];
      this.boomCount = 3;
      this.pathBlocked = false;
      this.boughtLevel = 1;
      this.creditsText = null;
      this.creditsY = Screen.defaultState;
      this.slashStep = -1;
      this.actionMode = -1;
      this.recordConfirmed = false;
      this.saveDone = false;
      this.lossCounts = new int[4];
      this.lossLimits = new int[4];
      this.turnLimitPending = true;
      this.shopPage = 0;
      // Each row starts as the one-element {-2}, which backupUnitRecords and restoreUnitRecords
      // treat as a free slot.
      this.savedRecords = new int[][]{{-2}, {-2}, {-2}, {-2}, {-2}, {-2}};
      this.scrollStopY = 20;
      this.removedCount = 0;
      this.removeEntry = 3;
      this.codeDigits = null;
      this.digitImages = null;
      this.digitsHit = null;
      this.healChosen = false;
      this.host = canvas;
      this.turnCount = 1;
      this.saveStore = new SaveStore();
      this.clearSupportCells();
      this.clearMarks();
      this.input = new ScriptData();
      this.spriteData = new SpriteData();
      this.sceneStepDone = true;
      this.battleData = new BattleData(canvas.resourceLoader);
   }

   /**
    * Drops every battle object so the garbage collector can reclaim it before the main menu is
    * built, in loadStep at milestone 23 with loadTarget 9. lossCounts and lossLimits get fresh
    * four-entry arrays, and the menu music id becomes the next track.
    */
   private void resetGame(){
      Screen.redraw = true; 
      this.resetFadeColor();
      this.resetSelection();
      this.resetAttackResult();
      this.resetDamage();
      this.resetTurnMenuRow();
      this.resetEnergyCosts();
      this.clearMarks();
      this.sceneProgress = 0;
      this.clipX = 0;
      this.clipY = 0;
      this.clipWidth = 0;
      this.clipHeight = 0;
      this.frameCounter = 0;
      this.animationFrame = 0;
      this.shopPage = 0;
      this.healingEntry = 0;
      this.turnCount = 0;
      this.mapView = null;
      this.dialog = null;
      this.units = null;
      this.battleMenu = null;
      this.gameState = null;
      this.turnCount = 1;
      this.animationFrame = 0;
      this.slashStep = -1;
      this.actionStep = 0;
      this.actionSteps = null;
      this.weaponRows = null;
      this.infoPortraits = null;
      this.infoStats = null;
      this.bannerImage = null;
      this.supportSlot = -1;
      this.currentSide = 0;
      this.attackerIndex = 0;
      this.aiPlan = null;
      this.aiStep = 0;
      this.aiPlanRow = 0;
      this.commandIds = null;
      this.turnLimit = 0;
      this.lossCounts = null;
      this.lossCounts = new int[4];
      this.lossLimits = null;
      this.lossLimits = new int[4];
      this.turnLimitPending = true;
      this.mapView = null;
      this.level = null;
      this.spriteData = null;
      this.input = null;
      this.dialog = null;
      this.combat = null;
      this.menuPanel = null;
      this.chapterCard = null;
      this.storyScroller = null;
      this.battleScene = null;
      this.actionCount = 0;
      this.lastEvent = 0;
      this.turnCount = 1;
      this.sceneStepDone = true;
      GameCanvas.musicId = this.host.menuMusicId;
      System.gc();
   }

   /**
    * Drawing entry point. State 33 is a scripted scene drawn by subState, and every other state is
    * drawn by paintCurrent.
    */
   public final void render(Graphics g) {
	   if(Screen.state == 33){
		   drawState(g);
	   }else{
		   paintCurrent(g);
	   }
   }

   /**
    * Key entry point, split in the same way as render: scene keys go to dispatchState and all
    * others to dispatchKey.
    */
   public final void onKey(int keyCode) {
	   if(Screen.state == 33){
		   dispatchState(keyCode);
	   }else{
		   dispatchKey(keyCode);
	   }
   }
   
   /**
    * Stops any held-key repeat, for example when the canvas loses focus.
    */
   public final void resetState() {
	   this.heldKey = 0;
	   this.actionPending = false;
   }

   /**
    * Frame logic. Exceptions are printed rather than thrown, so one bad frame does not stop the
    * game loop.
    */
   public final void update() {
      try {
         if (Screen.state != 33) {
            this.updateState();
            return;
         }
         // A new action row is taken only after the previous step has reported that it is done.
         if (this.sceneStepDone) {
            this.stepLoading();
         }
         // stepLoading may have left state 33, for example when the queue ran out, so the scene is
         // stepped only if it is still active.
         if (Screen.state == 33) {
            this.sceneStepDone = this.stepScene();
            return;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Advances the heal effect of state 49 every 5 frames. The frames count up to the last image
    * and then back down; once the index drops below 0, the heal is applied to the ally under the
    * cursor and the acting unit is marked finished.
    */
   private void updateHeal() {
      if(healImages != null) {
         if(this.isFrameReady(5)) {
            if(this.healRewinding == 0) {
               this.healImageFrame = ((byte)(this.healImageFrame + 1));
               if(this.healImageFrame >= this.healImages.length - 1) {
                  this.healRewinding = 1;
               }
            } else {
               this.healImageFrame = ((byte)(this.healImageFrame - 1));
               if(this.healImageFrame < 0) {
                  int row = this.mapView.selRow;
                  int col = this.mapView.selCol;
                  int slot = this.mapView.getCellLow(row, col);

                  this.units[this.currentSide].stats[this.attackerIndex][16] = 3;
                  // The roll lies between codes[weaponId][2] and twice that value minus 1; with 20
                  // it is 20 to 39. The unsigned shift keeps the random value from being negative
                  // before the modulo.
                  this.healAmount = new Random().nextInt() >>> 1;
                  this.healAmount %= this.input.codes[this.weaponId][2];
                  this.healAmount += this.input.codes[this.weaponId][2];
                  // missing is how far the target is below its maximum (stat 22 minus stat 8),
                  // taken before the roll is added.
                  int missing = this.units[this.healTargets[this.groupIndex - 1][this.targetOffset]].stats[slot][22] - this.units[this.healTargets[this.groupIndex - 1][this.targetOffset]].stats[slot][8];
                  this.units[this.healTargets[this.groupIndex - 1][this.targetOffset]].stats[slot][8] += this.healAmount;
                  int[] targetStats = this.units[this.healTargets[this.groupIndex - 1][this.targetOffset]].stats[slot];
                  int healed = this.healAmount;
                  int capped;
                  if(this.units[this.healTargets[this.groupIndex - 1][this.targetOffset]].stats[slot][8] > this.units[this.healTargets[this.groupIndex - 1][this.targetOffset]].stats[slot][22]) {
                     capped = this.units[this.healTargets[this.groupIndex - 1][this.targetOffset]].stats[slot][22];
                  } else {
                     capped = this.units[this.healTargets[this.groupIndex - 1][this.targetOffset]].stats[slot][8];
                  }

                  // HP is capped at the maximum. With a maximum of 100, HP of 70 and a roll of 35,
                  // the unit ends at 100.
                  targetStats[8] = capped;
                  this.healedSide = this.healTargets[this.groupIndex - 1][this.targetOffset];
                  this.healedSlot = (byte)slot;
                  // healAmount becomes the smaller of the roll and the missing amount, so the
                  // example above shows 30, the HP actually restored.
                  if(healed <= missing) {
                     missing = healed;
                  }

                  this.healAmount = missing;
                  // Clearing healPlaying and setting healApplied hands control to drawHealEffect,
                  // which shows the number and then ends the action.
                  this.healRewinding = 0;
                  this.healImageFrame = 0;
                  this.healImages = null;
                  this.healPlaying = false;
                  this.healApplied = true;
                  this.weaponCells = null;
                  this.resetSelection();
               }
            }

         }
      }
   }

   /**
    * Digit key handler of state 48. A key matching codeDigits[digitIndex] marks that digit as 1,
    * and drawDigitCode later turns it into 2 and advances digitIndex. Any wrong digit clears
    * noWrongDigit, which ends the mini-game on the next update.
    */
   private void onDigitKey(int key) {
      switch(key) {
      case KEY_NUM0:
         if(this.codeDigits[this.digitIndex] == 0) {
            this.digitsHit[this.digitIndex] = 1;
            return;
         }

         this.noWrongDigit = false;
         return;
      case KEY_NUM1:
         if(this.codeDigits[this.digitIndex] == 1) {
            this.digitsHit[this.digitIndex] = 1;
            return;
         }

         this.noWrongDigit = false;
         return;
      case KEY_NUM2:
         if(this.codeDigits[this.digitIndex] == 2) {
            this.digitsHit[this.digitIndex] = 1;
            return;
         }

         this.noWrongDigit = false;
         return;
      case KEY_NUM3:
         if(this.codeDigits[this.digitIndex] == 3) {
            this.digitsHit[this.digitIndex] = 1;
            return;
         }

         this.noWrongDigit = false;
         return;
      case KEY_NUM4:
         if(this.codeDigits[this.digitIndex] == 4) {
            this.digitsHit[this.digitIndex] = 1;
            return;
         }

         this.noWrongDigit = false;
         return;
      case KEY_NUM5:
         if(this.codeDigits[this.digitIndex] == 5) {
            this.digitsHit[this.digitIndex] = 1;
            return;
         }

         this.noWrongDigit = false;
         return;
      case KEY_NUM6:
         if(this.codeDigits[this.digitIndex] == 6) {
            this.digitsHit[this.digitIndex] = 1;
            return;
         }

         this.noWrongDigit = false;
         return;
      case KEY_NUM7:
         if(this.codeDigits[this.digitIndex] == 7) {
            this.digitsHit[this.digitIndex] = 1;
            return;
         }

         this.noWrongDigit = false;
         return;
      case KEY_NUM8:
         if(this.codeDigits[this.digitIndex] == 8) {
            this.digitsHit[this.digitIndex] = 1;
            return;
         }

         this.noWrongDigit = false;
         return;
      case KEY_NUM9:
         if(this.codeDigits[this.digitIndex] == 9) {
            this.digitsHit[this.digitIndex] = 1;
            return;
         }

         this.noWrongDigit = false;
         return;
      default:
         return;
      }
   }

   /**
    * Puts the command menu back on screen.
    */
   private static void openCommandMenu() {
	   Screen.state = 21;
   }
   
   /**
    * Key handler for every state other than 33. States that list no handler ignore keys, and state
    * 46 closes its notice on any key.
    */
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
         // Recording the key lets updateState repeat it every 2 frames while actionPending stays
         // set.
         this.actionPending = true;
         this.heldKey = keyCode;
         this.handleSelectKey(keyCode);
         return;
      case 15:
         this.actionPending = true;
         this.heldKey = keyCode;
         this.handleMapKey(keyCode);
         return;
      case 16:
         this.handleAuxKey(keyCode);
         return;
      case 17:
         return;
      case 19:
         this.handleUnitInfoKey(keyCode);
         return;
      case 20:
         this.handleBuyKey(keyCode);
         return;
      case 21:
         // Keys are accepted only after slideCommandMenu has finished and set actionPending, so a
         // press during the slide is dropped.
         if(this.actionPending) {
            this.handleCommandKey(keyCode);
            return;
         }
         return;
      case 22:
         this.handleTurnKey(keyCode);
         return;
      case 23:
         this.handleMenuAction(keyCode);
         return;
      case 24:
         return;
      case 25:
         return;
      case 26:
         return;
      case 27:
         this.handleHelpAboutKey(keyCode);
         return;
      case 28:
         this.handleSettingsKey(keyCode);
         return;
      case 29:
         this.handleHelpAboutKey(keyCode);
         return;
      case 30:
         this.handleSupportKey(keyCode);
         return;
      case 31:
         this.handleMoveTargetKey(keyCode);
         return;
      case 32:
         this.handleAttackTargetKey(keyCode);
         return;
      case 34:
         this.updateHint();
         return;
      case 39:
         this.handleInfoKey(keyCode);
         return;
      case 40:
         this.handleSaveKey(keyCode);
         return;
      case 43:
         this.handleWeaponListKey(keyCode);
         return;
      case 46:
         Screen.state = 23;
         return;
      case 48:
         this.onDigitKey(keyCode);
         return;
      case 49:
         this.handleHealTargetKey(keyCode);
         return;
      case 51:
         openCommandMenu();
         return;
      default:
      }
   }

   /**
    * Key handler of state 30, choosing which adjacent ally supports the target. The direction keys
    * look for a listed ally one row or column away from the target, and confirm commits the
    * choice.
    */
   private void handleSupportKey(int key) {
      switch(key) {
      case -7:
         // Cancel clears the support marker (field 20) on each listed ally and returns to the
         // command menu centred on the target.
         for(int i = 0; i < this.supportCells.length; i += 2) {
            if(this.supportCells[i] != -1) {
               this.units[this.mapView.getCellType(this.supportCells[i], this.supportCells[i + 1])].stats[this.mapView.getCellLow(this.supportCells[i], this.supportCells[i + 1])][20] = 0;
            }
         }

         this.mapView.centerView(this.units[this.targetSide].stats[this.targetUnit][1], this.units[this.targetSide].stats[this.targetUnit][2]);
         Screen.state = 21;
         return;
      case -6:
      case -5:
      case KEY_NUM5:
         // Support confirmed: eventResult {3} tells the loading path to run setupSupportBattle,
         // and supportSlot becomes the ally under the cursor.
         this.eventResult = new byte[]{3};
         int target = this.mapView.selRow;
         int index = this.mapView.selCol;
         this.supportSlot = (byte)this.mapView.getCellLow(target, index);
         for(int i = 0; i < this.supportCells.length; i += 2) {
            if(this.supportCells[i] != -1) {
               this.units[this.targetSide].stats[this.mapView.getCellLow(this.supportCells[i], this.supportCells[i + 1])][20] = 0;
            }
         }

         // With the animated battle (setting 2 at 0), the battle is built later in loadStep;
         // otherwise it is built now and state 17 lets the engine run it.
         if(GameState.soundSettings[2] == 0) {
            this.clearSupportCells();
            Screen.state = 9;
            Screen.loadTarget = 0;
            return;
         }

         this.setupSupportBattle();
         this.clearSupportCells();
         Screen.state = 17;
         return;
      case -4:
      case KEY_NUM6:
         // Right moves to a listed ally whose column is one more than the target's. Only the
         // column is compared, and the view centres on that entry's row.
         target = this.units[this.targetSide].stats[this.targetUnit][2] + 1;

         for(index = 1; index < this.supportCells.length; index += 2) {
            if(this.supportCells[index] == target) {
               this.mapView.centerView(this.supportCells[index - 1], target);
               return;
            }
         }

         return;
      case -3:
      case KEY_NUM4:
         // Left looks for a listed ally whose column is one less than the target's.
         target = this.units[this.targetSide].stats[this.targetUnit][2] - 1;

         for(index = 1; index < this.supportCells.length; index += 2) {
            if(this.supportCells[index] == target) {
               this.mapView.centerView(this.supportCells[index - 1], target);
               return;
            }
         }

         return;
      case -2:
      case KEY_NUM8:
         // Down looks for a listed ally whose row is one more than the target's, comparing rows
         // only.
         target = this.units[this.targetSide].stats[this.targetUnit][1] + 1;

         for(index = 0; index < this.supportCells.length; index += 2) {
            if(this.supportCells[index] == target) {
               this.mapView.centerView(target, this.supportCells[index + 1]);
               return;
            }
         }

         return;
      case -1:
      case KEY_NUM2:
         // Up looks for a listed ally whose row is one less than the target's.
         target = this.units[this.targetSide].stats[this.targetUnit][1] - 1;

         for(index = 0; index < this.supportCells.length; index += 2) {
            if(this.supportCells[index] == target) {
               this.mapView.centerView(target, this.supportCells[index + 1]);
               return;
            }
         }

         return;
      default:
      }
   }

   /**
    * Key handler of state 40. While menuState is 0, keys go to the save panel; confirm checks the
    * record status, and the overwrite prompt (menuState 2) waits for a confirm or a cancel.
    */
   private void handleSaveKey(int key) {
      // While the overwrite prompt is up, cancel returns to the pause menu and confirm sets
      // recordConfirmed, which state 40 then turns into a save.
      if(!this.recordConfirmed && this.menuState == 2) {
         switch(key) {
         case -7:
            this.menuState = 0;
            Screen.state = 23;
            break;
         case -6:
         case -5:
         case KEY_NUM5:
            this.recordConfirmed = true;
            return;
         default:
            break;
         }
         return;
      }
      if(this.menuState == 0) {
         this.gameState.onKey(key);
         switch(key) {
         case -7:
            Screen.state = 23;
            break;
         case -6:
         case -5:
         case KEY_NUM5:
            // recordStatus 0 opens the overwrite prompt, 2 goes straight to writing new records
            // (menuState 1), and 1 leaves the screen as it is.
            switch(this.saveStore.recordStatus("saveLammiro")) {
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

   /**
    * Key handler of state 39. Until recordConfirmed is set, keys go to the panel, cancel returns
    * to the pause menu, and confirm sets recordConfirmed when recordStatus reports 0.
    */
   private void handleInfoKey(int key) {
      if(!this.recordConfirmed) {
         this.gameState.onKey(key);
         switch(key) {
         case -7:
            Screen.state = 23;
            break;
         case -6:
         case -5:
         case KEY_NUM5:
            switch(this.saveStore.recordStatus("saveLammiro")) {
            case 0:
               this.recordConfirmed = true;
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

   /**
    * Free map scrolling in state 15. -6 goes back to unit selection.
    */
   private void handleMapKey(int key) {
      this.mapView.onKey(key);
      if (key == -6) {
         Screen.state = 14;
      }
   }

	/**
	 * Unit selection on the map in state 14. It acts only on a player side: the cursor keys move
	 * through mapView, and confirm decides what the cursor cell offers.
	 */
	private void handleSelectKey(int key) {
		if (sideControl[currentSide] == 1) {
			mapView.onKey(key);
			switch (key) {
			case -6:
				// -6 opens the pause menu: state 50 waits two frames, and then initMenuScreen
				// builds the menu for subState 1.
				Screen.state = 50;
				Screen.subState = 1;
				return;
			case -5:
			case KEY_NUM5:
				int currentRow = mapView.selRow;
				int currentCol = mapView.selCol;
				int unitIndex = mapView.getCellType(currentRow, currentCol);
				int stateIndex = mapView.getCellLow(currentRow, currentCol);
				// A low value below 31 means a unit stands on the cell.
				if (stateIndex < 31) {
					// A unit of the current side that has not finished gets its full menu, and the
					// previous selection is kept for cancel.
					if (unitIndex == currentSide
							&& units[unitIndex].stats[stateIndex][16] != 3) {
						planMoves(unitIndex, stateIndex, false);
						savedSide = currentSide;
						savedUnit = attackerIndex;
						currentSide = (byte) unitIndex;
						attackerIndex = (byte) stateIndex;
					} else {
						// Any other unit gets a view-only menu holding just the info command.
						commandIds[0] = 0;
						resetCommandMenu(units[unitIndex].stats[stateIndex][1]);
						inspectSide = (byte) unitIndex;
						inspectUnit = (byte) stateIndex;
					}
					Screen.state = 21;
					return;
				}
				int cellValue;
				// A cell value of 60 opens the end-turn menu. Any other value goes to
				// handleSelection, which may open the shop or a command menu.
				if ((cellValue = this.mapView.getCellValue(currentRow, currentCol)) != 60) {
					if (stateIndex < 31) {
						if (cellValue / 10 == this.currentSide) {
							this.handleSelection(currentRow, currentCol, 1);
						} else {
							this.handleSelection(currentRow, currentCol, 2);
						}
					} else {
						// With no unit on the cell, handleSelection runs in mode 3, the shop
						// check.
						this.handleSelection(currentRow, currentCol, 3);
					}

					if (this.commandIds[0] != -1) {
						Screen.state = 21;
						return;
					}
					break;
				}
				Screen.state = 22;
				this.resetTurnMenuRow();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Keys in state 16 go to the battle scene only for weapons of attack kind 2, the digit
	 * mini-game.
	 */
	private void handleAuxKey(int key) {
		if (input.codes[weaponId][7] == 2) {
			battleScene.onKey(key);
		}
	}

	/**
	 * Key handler of state 31, choosing where the unit moves. It acts only on a player side: the
	 * cursor keys redraw the path preview, confirm commits the move, and cancel goes back to the
	 * menu.
	 */
	private void handleMoveTargetKey(int key) {
		if (sideControl[currentSide] == 1) {
			switch (key) {
			case -7:
				if (!buying) {
					reachableCells = null;
					movePath = null;
					mapView.walkable = null;
					Screen.state = 21;
					mapView.centerView(
							units[currentSide].stats[attackerIndex][1],
							units[currentSide].stats[attackerIndex][2]);
					planMoves(currentSide, attackerIndex, false);
					return;
				}
				return;
			case -6:
			case -5:
			case KEY_NUM5:
				int selRow = mapView.selRow;
				int selCol = mapView.selCol;
				int cellLow = this.mapView.getCellLow(selRow, selCol);
				// The target is accepted when it is free (low value 31 or more) and walkable, or
				// when it is the unit's own cell.
				if ((cellLow < 31 || !mapView.walkable[selRow][selCol])
						&& (attackerIndex != mapView.getCellLow(selRow, selCol) || currentSide != mapView
								.getCellType(selRow, selCol))) {
					return;
				}
				// The old tile is stored so that cancel in the command menu can undo the move.
				cursorX = (byte) units[currentSide].stats[attackerIndex][1];
				cursorY = (byte) units[currentSide].stats[attackerIndex][2];
				// The old cell is cleared only if it still holds this unit.
				if (mapView.getCellLow(cursorX, cursorY) == attackerIndex)
					mapView.setCellPacked(
							units[currentSide].stats[attackerIndex][1],
							units[currentSide].stats[attackerIndex][2], 0, 31);
				units[currentSide].setPath(attackerIndex, movePath);
				reachableCells = null;
				movePath = null;
				mapView.walkable = null;
				mapView.setCellPacked(mapView.selRow, mapView.selCol,
						currentSide, attackerIndex);
				// State 44 waits in beginAction until the unit has stopped moving.
				Screen.state = 44;
				return;
			default:
				// Any other key moves the cursor, and the path preview is rebuilt from the unit's
				// tile to the new cursor cell.
				mapView.onKey(key);
				movePath = mapView.findPath(
						units[currentSide].stats[attackerIndex][1],
						units[currentSide].stats[attackerIndex][2],
						mapView.selRow, mapView.selCol);
			}
		}
	}

	/**
	 * Key handler of state 49, choosing which wounded ally to heal. It acts only on a player side;
	 * the target keys step through the side and slot pairs of healTargets[groupIndex - 1] with
	 * wrap-around.
	 */
	private void handleHealTargetKey(int key) {
		if (sideControl[currentSide] == 1) {
			switch (key) {
			case -7:
				weaponRows = units[currentSide].buildInfo(input, attackerIndex);
				// Rows with neither enemy nor ally targets get "0" in their second-to-last column,
				// which marks them unusable in the weapon list.
				for (int row = 0; row < healTargets.length; row++) {
					if ((enemyTargets[row] == null)
							&& (healTargets[row] == null))
						weaponRows[row + 1][weaponRows[row + 1].length - 2] = "0";
				}
				Screen.state = 43;
				menuPanel.setRows(weaponRows);
				weaponCells = null;
				return;
			case -6:
			case -5:
			case KEY_NUM5:
				// The first confirm starts the heal animation in state 49. Further confirms are
				// ignored until the heal has finished.
				if (!healChosen) {
					healChosen = true;
					healPlaying = true;
				}
				return;
			case -4:
			case -1:
			case KEY_NUM2:
			case KEY_NUM6:
				// The offset steps by one pair and wraps to 0 after the last pair.
				if (targetOffset < healTargets[(groupIndex - 1)].length - 2) {
					targetOffset += 2;
				} else {
					targetOffset = 0;
				}
				mapView.centerView(
						units[healTargets[(groupIndex - 1)][targetOffset]].stats[healTargets[(groupIndex - 1)][(targetOffset + 1)]][1],
						units[healTargets[(groupIndex - 1)][targetOffset]].stats[healTargets[(groupIndex - 1)][(targetOffset + 1)]][2]);
				return;
			case -3:
			case -2:
			case KEY_NUM4:
			case KEY_NUM8:
				if (targetOffset > 1) {
					targetOffset -= 2;
				} else {
					targetOffset = (byte) (healTargets[(groupIndex - 1)].length - 2);
				}
				mapView.centerView(
						units[healTargets[(groupIndex - 1)][targetOffset]].stats[healTargets[(groupIndex - 1)][(targetOffset + 1)]][1],
						units[healTargets[(groupIndex - 1)][targetOffset]].stats[healTargets[(groupIndex - 1)][(targetOffset + 1)]][2]);
				return;
			}
			return;
		}
	}

	/**
	 * Key handler while choosing a skill target; only acts when sideControl marks the current side as
	 * 1, so other sides ignore these keys.
	 */
	private void handleAttackTargetKey(int key) {
		if (sideControl[currentSide] == 1) {
			switch (key) {
			case -7:
				// Row 0 of weaponRows is a header, so skill row i of enemyTargets and
				// healTargets lines up with weaponRows[i + 1].
				weaponRows = units[currentSide].buildInfo(input, attackerIndex);
				// skills without any target are marked unusable
				for (int skillRow = 0; skillRow < enemyTargets.length; skillRow++) {
					if (enemyTargets[skillRow] == null && healTargets[skillRow] == null) {
						weaponRows[skillRow + 1][weaponRows[skillRow + 1].length - 2] = "0";
					}
				}
				Screen.state = 43;
				menuPanel.setRows(weaponRows);
				break;

			case -6:
			case -5:
			case KEY_NUM5: {
				int col = mapView.selRow;
				int row = mapView.selCol;
				targetUnit = (byte) mapView.getCellLow(col, row);
				targetSide = (byte) mapView.getCellType(col, row);
				// The acting side and unit are kept in actingSide and actingSlot before chooseReaction
				// and the follow-up calls below can change currentSide or attackerIndex.
				actingSide = currentSide;
				actingSlot = attackerIndex;
				// GameState.soundSettings[2] decides between resolving the action now and going through state 9
				// with loadTarget 0 first.
				if (GameState.soundSettings[2] == 1) {
					if (input.codes[weaponId][7] == 2) {
						codeDigits = null;
						digitImages = null;
						digitsHit = null;
						Screen.state = 48;
					} else {
						eventResult = level.chooseReaction(currentSide, attackerIndex, targetSide, targetUnit);
						switch (eventResult[0]) {
						case -1:
							setupBattle(false);
							break;
						case 0:
							setupBattle(true);
							break;
						case 1:
							if (sideControl[currentSide] == 1) {
								defenderWeaponId = eventResult[1];
							}
							setupCounterBattle();
							break;
						case 2:
							setupEvadeBattle();
							break;
						case 3:
							units[targetSide].stats[supportSlot][20] = 0;
							setupSupportBattle();
							clearSupportCells();
							break;
						default:
							break;
						}
						// Every chooseReaction outcome, including the unknown default, ends in state
						// 17.
						Screen.state = 17;
					}
				} else {
					Screen.state = 9;
					Screen.loadTarget = 0;
				}
				resetSelection();
				clearSupportCells();
				break;
			}

			case -4:
			case -1:
			case KEY_NUM2:
			case KEY_NUM6:
				// enemyTargets rows hold side and unit index pairs, so the cursor steps by 2 and
				// wraps to 0 after the last pair; with pairs at 0, 2, 4 and offset 4 it goes back
				// to 0.
				targetOffset = (byte) (targetOffset < enemyTargets[groupIndex - 1].length - 2 ? targetOffset + 2 : 0);
				mapView.centerView(units[enemyTargets[groupIndex - 1][targetOffset]].stats[enemyTargets[groupIndex - 1][targetOffset + 1]][1], units[enemyTargets[groupIndex - 1][targetOffset]].stats[enemyTargets[groupIndex - 1][targetOffset + 1]][2]);
				return;

			case -3:
			case -2:
			case KEY_NUM4:
			case KEY_NUM8:
				targetOffset = (byte) (targetOffset > 1 ? targetOffset - 2 : enemyTargets[groupIndex - 1].length - 2);
				mapView.centerView(units[enemyTargets[groupIndex - 1][targetOffset]].stats[enemyTargets[groupIndex - 1][targetOffset + 1]][1], units[enemyTargets[groupIndex - 1][targetOffset]].stats[enemyTargets[groupIndex - 1][targetOffset + 1]][2]);
				return;

			default:
				return;
			}
			// Only reached after the skill list or confirm branches; cursor moves return early and
			// keep weaponCells.
			weaponCells = null;
		}
	}

	/**
	 * State 34 shows a command's help text. Once the dialog reports that it is finished, the hint
	 * is marked as shown, so slideCommandMenu will not show it again, and the command menu
	 * returns.
	 */
	private void updateHint() {
		if (dialog.isFinished()) {
			markHintShown(commandIds[commandIndex]);
			dialog = null;
			Screen.state = 21;
			return;
		}
		dialog.update();
	}

	/**
	 * Pause menu in state 23. The menu's handleKey returns 0 while nothing is chosen, and each
	 * non-zero choice leads to a different screen or loading target.
	 */
	private void handleMenuAction(int key) {
		int choice;
		byte nextState;
		if ((choice = battleMenu.handleKey(key)) != 0) {
			switch (choice) {
			// Choice 1 resumes play in state 14.
			case 1:
				battleMenu = null;
				gameState = null;
				nextState = 14;
				break;
			case 2:
				// Choice 2 goes back to the main menu through loading with target 9.
				Screen.state = 9;
				Screen.loadTarget = 9;
				return;
			// Choice 3 opens the save screen in menuState 1; Screen.returnState brings play back
			// to the pause menu afterwards.
			case 3:
				menuState = 1;
				recordConfirmed = true;
				Screen.returnState = Screen.state;
				nextState = 40;
				break;
			case 4:
				// an existing save is only overwritten after confirmation
				if (saveStore.recordStatus("saveMW") == 2) {
					nextState = 46;
					break;
				}
				// Otherwise loading runs with loadTarget 2, which restores the saved game step by
				// step in loadStep.
				saveStore.save();
				Screen.state = 9;
				Screen.loadTarget = 2;
				return;
			case 5:
				// Choices 5 to 7 open the settings, help and about panels. Each sets
				// GameState.sceneKind and reuses gameState if it still exists.
				Screen.state = 28;
				GameState.sceneKind = 3;
				// gameState can already be null here, since choice 1 and the -7 path clear it.
				if (gameState != null) {
					gameState.init();
				}
				return;
			case 6:
				Screen.state = 27;
				GameState.sceneKind = 4;
				if (gameState != null) {
					gameState.init();
				}
				return;
			case 7:
				Screen.state = 29;
				GameState.sceneKind = 5;
				if (gameState != null) {
					gameState.init();
				}
				return;
			case 8:
				((MIDlet) GameMIDlet.instance).notifyDestroyed();
				return;
			default:
				return;
			}
		} else {
			// With nothing chosen, only the cancel key closes the menu.
			if (key != -7) {
				return;
			}
			gameState = null;
			battleMenu = null;
			nextState = 14;
		}
		Screen.state = nextState;
	}

	/**
	 * Settings panel in state 28. Cancel calls copySoundSettings with false and returns. Confirm
	 * applies the sound setting and rebuilds battleEngine, which exists only when setting 2 is 1.
	 */
	private void handleSettingsKey(int key) {
		this.gameState.onKey(key);
		if (key == -7) {
			Screen.state = 23;
			GameCanvas.copySoundSettings(false);
			return;
		}
		if (key == -6 || key == -5 || key == KEY_NUM5) {
			this.host.syncSound();
			this.loadIntroImages();
			Screen.state = 23;
		}
	}

	/**
	 * Shared key handler for the help and about panels. Keys go to the panel, and cancel returns
	 * to the pause menu.
	 */
	private void handleHelpAboutKey(int key) {
		this.gameState.onKey(key);
		if (key == -7) {
			Screen.state = 23;
		}
	}

	/**
	 * noFundsShown is the insufficient-funds flag: while it is set paintBuyList shows the
	 * notice and the next key only dismisses it.
	 */
	private void handleBuyKey(int key) {
		if (this.noFundsShown) {
			this.noFundsShown = false;
			return;
		}
		int choice = this.menuPanel.onKey(key);
		switch (key) {
		case -7:
			this.noFundsShown = false;
			Screen.state = 14;
			return;
		case -6:
		case -5:
		case KEY_NUM5:
			if (choice == -2) {
				return;
			}
			// Buying needs funds at least the price; an equal amount leaves 0. On success the
			// chosen type goes into boughtType and buying marks a purchase in progress.
			if (funds[currentSide] >= spriteData.prices[choice]) {
				funds[currentSide] -= spriteData.prices[choice];
				this.boughtType = choice;
				this.buying = true;
				return;
			}
			this.noFundsShown = true;
			return;
		default:
			return;
		}
	}

	/**
	 * Builds a 47-field data row for a newly bought unit of type boughtType, places it at the map
	 * cursor and adds it to the current side. Always returns true.
	 */
	private boolean placeBoughtUnit() {
		int[] stats = spriteData.getRow(this.boughtType);
		int typeId = this.boughtType;
		int portraitKind = this.boughtType;
		// Types 12 to 14 become 12 for side 0 and 13 for side 1, while 22 and 23 become 14. The
		// result sets both the kind (45) and the portrait (46); field 0 keeps the bought type.
		switch (this.boughtType) {
		case 12:
		case 13:
		case 14:
			if (this.currentSide == 0) {
				typeId = portraitKind = 12;
			}
			if (this.currentSide == 1) {
				typeId = portraitKind = 13;
			}
			break;
		case 22:
		case 23:
			typeId = portraitKind = 14;
			break;
		default:
			break;
		}
		// For a computer side, the level comes from side 0's units, and gameMode 0 fixes it at 80.
		if (this.sideControl[this.currentSide] == 2) {
			int levelSum = 5;
			int count = 1;
			for (int member = 0; member < units[0].stats.length; member++) {
				if (units[0].stats[member][45] == 0 || units[0].stats[member][45] == 2 || units[0].stats[member][45] == 1 || units[0].stats[member][45] == 3) {
					levelSum = 5 + units[0].stats[member][6];
					count++;
					break;
				}
			}
			int average = levelSum / count;
			if (Screen.gameMode == 0) {
				average = 80;
			}
			this.boughtLevel = average;
		}

		// Only stats 0 to 5 are scaled to boughtLevel; stat 6 is copied unscaled.
		stats[0] = this.combat.lookupValue(stats[0], boughtLevel, 0);
		stats[1] = this.combat.lookupValue(stats[1], boughtLevel, 1);
		stats[2] = this.combat.lookupValue(stats[2], boughtLevel, 2);
		stats[3] = this.combat.lookupValue(stats[3], boughtLevel, 3);
		stats[4] = this.combat.lookupValue(stats[4], boughtLevel, 4);
		stats[5] = this.combat.lookupValue(stats[5], boughtLevel, 5);

		// Field layout: 0 type, 1 and 2 tile, 3 and 4 pixels, 6 level, 8 to 14 current stats, 16
		// action state 2, 22 to 28 maximum copies, 45 kind and 46 portrait. The remaining non-zero
		// values are fixed defaults, with -1 in 35 to 38, 40, 43 and 44.
		int[] unitData = new int[47];
		unitData[0] = this.boughtType;
		unitData[1] = this.mapView.selRow;
		unitData[2] = this.mapView.selCol;
		unitData[3] = this.mapView.selRow * TileMap.tileHeight;
		unitData[4] = this.mapView.selCol * TileMap.tileWidth;
		unitData[6] = this.boughtLevel;
		unitData[8] = stats[0];
		unitData[9] = stats[1];
		unitData[10] = stats[2];
		unitData[11] = stats[3];
		unitData[12] = stats[4];
		unitData[13] = stats[5];
		unitData[14] = stats[6];
		unitData[16] = 2;
		unitData[22] = stats[0];
		unitData[23] = stats[1];
		unitData[24] = stats[2];
		unitData[25] = stats[3];
		unitData[26] = stats[4];
		unitData[27] = stats[5];
		unitData[28] = stats[6];
		unitData[29] = 2;
		unitData[30] = 1;
		unitData[32] = 6;
		unitData[33] = 13;
		unitData[35] = -1;
		unitData[36] = -1;
		unitData[37] = -1;
		unitData[38] = -1;
		unitData[39] = 4;
		unitData[40] = -1;
		unitData[42] = 1;
		unitData[43] = -1;
		unitData[44] = -1;
		unitData[45] = typeId;
		unitData[46] = portraitKind;

		// addUnit returns the slot it used. The new unit then gets its move range, and player
		// sides go to state 31 to place it.
		this.attackerIndex = (byte) units[this.currentSide].addUnit(unitData);
		this.reachableCells = computeRange(units[this.currentSide].stats[this.attackerIndex][1], units[this.currentSide].stats[this.attackerIndex][2], units[this.currentSide].stats[this.attackerIndex][14], 1, 10);
		this.movePath = this.mapView.findPath(units[this.currentSide].stats[this.attackerIndex][1], units[this.currentSide].stats[this.attackerIndex][2], units[this.currentSide].stats[this.attackerIndex][1], units[this.currentSide].stats[this.attackerIndex][2]);

		if (this.sideControl[this.currentSide] == 1) {
			Screen.state = 31;
		}
		return true;
	}

	/**
	 * Key handler for the unit command menu; commandIds lists command ids ended by -1, and
	 * commandIndex is the highlighted entry.
	 */
	private void handleCommandKey(int key) {
		switch (key) {
		case -7:
			// Cancel while viewing another unit just closes the menu and clears the view-only
			// selection.
			if (inspectSide != -1) {
				resetSelection();
				clearSupportCells();
				Screen.state = 14;
				inspectSide = -1;
				return;
			}
			if (this.sideControl[currentSide] == 1) {
				if (!buying) {
					// Stat 16 of 0 is the state after a move, and only then can cancel undo it.
					// Without a stored tile (cursorY at -1) there is nothing to undo.
					if (units[currentSide].stats[attackerIndex][16] == 0) {
						if (cursorY != -1) {
							// undo the move and put the unit back on its previous tile
							mapView.setCellPacked(units[currentSide].stats[attackerIndex][1], units[currentSide].stats[attackerIndex][2], 0, 31);
							mapView.centerView(cursorX, cursorY);
							units[currentSide].stats[attackerIndex][1] = cursorX;
							units[currentSide].stats[attackerIndex][2] = cursorY;
							units[currentSide].stats[attackerIndex][3] = cursorX * TileMap.tileHeight;
							units[currentSide].stats[attackerIndex][4] = cursorY * TileMap.tileWidth;
							mapView.setCellPacked(units[currentSide].stats[attackerIndex][1], units[currentSide].stats[attackerIndex][2], currentSide, attackerIndex);
							units[currentSide].stats[attackerIndex][16] = 2;
							resetSelection();
							planMoves(currentSide, attackerIndex, false);
							cursorX = -1;
							cursorY = -1;
							return;
						}
						break;
					}
					// For a unit that has not moved, cancel drops the menu and restores the unit
					// that was selected before.
					resetSelection();
					Screen.state = 14;
					currentSide = savedSide;
					attackerIndex = savedUnit;
					return;
				}
				// While a bought unit is being placed, cancel returns it to its start tile and
				// reopens the placement range in state 31.
				if (units[currentSide].stats[attackerIndex][16] != 0 && this.sideControl[currentSide] != 2) {
					break;
				}
				mapView.setCellPacked(units[currentSide].stats[attackerIndex][1], units[currentSide].stats[attackerIndex][2], 0, 31);
				mapView.centerView(cursorX, cursorY);
				units[currentSide].stats[attackerIndex][1] = cursorX;
				units[currentSide].stats[attackerIndex][2] = cursorY;
				units[currentSide].stats[attackerIndex][3] = cursorX * TileMap.tileHeight;
				units[currentSide].stats[attackerIndex][4] = cursorY * TileMap.tileWidth;
				mapView.setCellPacked(units[currentSide].stats[attackerIndex][1], units[currentSide].stats[attackerIndex][2], currentSide, attackerIndex);
				units[currentSide].stats[attackerIndex][16] = 2;
				reachableCells = computeRange(units[currentSide].stats[attackerIndex][1], units[currentSide].stats[attackerIndex][2], units[currentSide].stats[attackerIndex][14], 1, 10);
				movePath = mapView.findPath(units[currentSide].stats[attackerIndex][1], units[currentSide].stats[attackerIndex][2], units[currentSide].stats[attackerIndex][1], units[currentSide].stats[attackerIndex][2]);
				Screen.state = 31;
				return;
			}
			// On other sides, cancel of a view-only menu restores the saved selection and centres
			// on it.
			if (commandIds[0] == 0) {
				currentSide = savedSide;
				attackerIndex = savedUnit;
				mapView.centerView(units[currentSide].stats[attackerIndex][1], units[currentSide].stats[attackerIndex][2]);
				resetSelection();
				Screen.state = 14;
				return;
			}
			break;

		case -6:
		case -5:
		case KEY_NUM5: {
			byte nextState;
			switch (commandIds[commandIndex]) {
			case 0:
				Screen.state = 19;
				// With no view-only unit, the acting unit is shown; otherwise the viewed unit is
				// shown with two portrait slots.
				if (inspectSide == -1) {
					infoPortraits = new Image[1];
					try {
						infoPortraits[0] = ResourceLoader.instance.loadImage(spriteData.facePaths[units[currentSide].stats[attackerIndex][46]]);
					} catch (IOException exception) {
						exception.printStackTrace();
					}
					weaponRows = units[currentSide].buildInfo(input, attackerIndex);
					infoStats = units[currentSide].exportStats(attackerIndex);
				} else {
					infoPortraits = new Image[2];
					try {
						infoPortraits[0] = ResourceLoader.instance.loadImage(spriteData.facePaths[units[inspectSide].stats[inspectUnit][46]]);
					} catch (IOException exception) {
						exception.printStackTrace();
					}
					weaponRows = units[inspectSide].buildInfo(input, inspectUnit);
					infoStats = units[inspectSide].exportStats(inspectUnit);
				}
				menuPanel.load(infoPortraits, weaponRows, infoStats);
				return;
			case 1: {
				int col = mapView.selRow;
				int row = mapView.selCol;
				int occupant;
				// 31 marks a free tile
				if ((occupant = mapView.getCellLow(col, row)) < 31 && occupant != attackerIndex) {
					return;
				}
				// Waiting marks the unit finished (state 3) and moves the selection to the next
				// unit of the side.
				units[currentSide].stats[attackerIndex][16] = 3;
				resetSelection();
				advanceToNextUnit();
				nextState = 14;
				break;
			}
			// Command 2 opens the weapon list with the rows that have no target marked unusable.
			case 2:
				Screen.state = 43;
				weaponRows = units[currentSide].buildInfo(input, attackerIndex);
				for (int skillRow = 0; skillRow < enemyTargets.length; skillRow++) {
					if (enemyTargets[skillRow] == null && healTargets[skillRow] == null) {
						weaponRows[skillRow + 1][weaponRows[skillRow + 1].length - 2] = "0";
					}
				}
				menuPanel.setRows(weaponRows);
				return;
			case 3:
				// Command 3 shows the move range, with a path that starts and ends on the unit's
				// own tile.
				reachableCells = computeRange(units[currentSide].stats[attackerIndex][1], units[currentSide].stats[attackerIndex][2], units[currentSide].stats[attackerIndex][14], 1, 10);
				movePath = mapView.findPath(units[currentSide].stats[attackerIndex][1], units[currentSide].stats[attackerIndex][2], units[currentSide].stats[attackerIndex][1], units[currentSide].stats[attackerIndex][2]);
				Screen.state = 31;
				resetSelection();
				return;
			case 4:
				// Command 4, evade. With setting 2 at 1, the engine runs it at once in state 17.
				if (GameState.soundSettings[2] == 1) {
					setupEvadeBattle();
					Screen.state = 17;
				} else {
					// The one-element eventResult stands in for a chooseReaction result, so the
					// loading path continues as attack (2), item (1) or finish (0).
					eventResult = new byte[]{2};
					Screen.state = 9;
					Screen.loadTarget = 0;
				}
				clearSupportCells();
				return;
			case 5:
				// Command 5, counter. eventResult {1} is set and the weapon list opens so that the
				// defender can pick its weapon.
				eventResult = new byte[]{1};
				menuPanel.setRows(weaponRows);
				nextState = 43;
				break;
			case 6:
				// Command 6, guard: a plain hit with the guard flag set, run at once or through
				// loading with eventResult {0}.
				if (GameState.soundSettings[2] == 1) {
					setupBattle(true);
					Screen.state = 17;
				} else {
					eventResult = new byte[1];
					Screen.state = 9;
					Screen.loadTarget = 0;
				}
				clearSupportCells();
				return;
			case 7:
				// supportCells holds row and column pairs, with -1 for an empty entry; each occupied
				// cell's unit is marked in field 20.
				for (int cell = 0; cell < supportCells.length; cell += 2) {
					if (supportCells[cell] != -1) {
						units[mapView.getCellType(supportCells[cell], supportCells[cell + 1])].stats[mapView.getCellLow(supportCells[cell], supportCells[cell + 1])][20] = 1;
					}
				}
				// The cursor starts on the first listed ally in state 30.
				mapView.centerView(supportCells[0], supportCells[1]);
				nextState = 30;
				break;
			default:
				return;
			}
			Screen.state = nextState;
			break;
		}

		case -4:
		case KEY_NUM6:
			// Right moves to the next command and wraps to 0 at the -1 terminator.
			commandIndex++;
			if (commandIds[commandIndex] == -1) {
				commandIndex = 0;
				return;
			}
			break;

		case -3:
		case KEY_NUM4:
			commandIndex--;
			if (commandIndex < 0) {
				// wrap to the last entry before the -1 terminator
				for (int index = 1; index < commandIds.length; index++) {
					if (commandIds[index] == -1) {
						commandIndex = (byte) (index - 1);
						return;
					}
				}
				return;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Unit info panel in state 19. Keys scroll the panel, and cancel returns to the command menu.
	 */
	private void handleUnitInfoKey(int key) {
		this.menuPanel.onKey(key);
		if (key == -7) {
			Screen.state = 21;
		}
	}

	/**
	 * turnMenuRow 0 ends the turn and 1 opens state 13; up and down change the pending value by 1.
	 */
	private void handleTurnKey(int key) {
		switch (key) {
		case -7:
			Screen.state = 14;
			this.resetFadeColor();
			return;
		case -6:
		case -5:
		case KEY_NUM5:
			switch (this.turnMenuRow) {
			case 0:
				// Ending the turn passes play to the next side, and state 18 shows its banner.
				System.gc();
				Screen.state = 18;
				this.nextSide();
				this.resetSelection();
				return;
			case 1:
				Screen.state = 13;
				break;
			default:
				break;
			}
			return;
		case -2:
		case KEY_NUM8:
			this.stepTurnMenuRow(1, true);
			return;
		case -1:
		case KEY_NUM2:
			this.stepTurnMenuRow(1, false);
			return;
		default:
			return;
		}
	}

	private void handleWeaponListKey(int key) {
		// onKey returns -2 while no row is chosen; rows start at 1, so target lists are read
		// at groupIndex - 1.
		this.groupIndex = this.menuPanel.onKey(key);
		if (this.groupIndex != -2) {
			this.targetOffset = 0;
			if (this.sideControl[this.currentSide] == 1) {
				this.weaponId = Integer.parseInt(this.weaponRows[this.groupIndex][7]);
				// Skill kind 6 targets allies from healTargets; any other kind uses
				// enemyTargets.
				if (input.codes[this.weaponId][0] == 6) {
					Screen.state = 49;
					this.mapView.centerView(units[this.healTargets[this.groupIndex - 1][0]].stats[this.healTargets[this.groupIndex - 1][1]][1], units[this.healTargets[groupIndex - 1][0]].stats[healTargets[groupIndex - 1][1]][2]);
				} else {
					Screen.state = 32;
					this.mapView.centerView(units[this.enemyTargets[this.groupIndex - 1][0]].stats[this.enemyTargets[this.groupIndex - 1][1]][1], units[this.enemyTargets[this.groupIndex - 1][0]].stats[this.enemyTargets[this.groupIndex - 1][1]][2]);
				}
				// The yellow ring is built from the weapon's maximum distance (column 5) and its
				// minimum distance (column 4) minus 1, around the acting unit's tile.
				this.weaponCells = this.mapView.buildRingCells(units[this.currentSide].stats[this.attackerIndex][1], units[this.currentSide].stats[this.attackerIndex][2], this.input.codes[this.weaponId][5], this.input.codes[this.weaponId][4] - 1);
			} else {
				// When it is not the player's turn, the list was opened for a counter: the chosen
				// row becomes the defender's weapon, and the counter battle starts or goes through
				// loading.
				this.defenderWeaponId = Integer.parseInt(this.weaponRows[this.groupIndex][7]);
				if (GameState.soundSettings[2] == 1) {
					this.setupCounterBattle();
					Screen.state = 17;
				} else {
					Screen.state = 9;
					Screen.loadTarget = 0;
				}
			}
		}
		// Cancel returns to the command menu and, for the player, re-centres on the acting unit.
		if (key == -7) {
			if (this.sideControl[this.currentSide] == 1) {
				this.mapView.centerView(units[this.currentSide].stats[this.attackerIndex][1], units[this.currentSide].stats[this.attackerIndex][2]);
			}
			Screen.state = 21;
		}
	}

	/**
	 * Drawing for states other than 33. Menu-only screens draw their panel, and the map states go
	 * to renderScene. States without a case draw nothing, so the previous frame stays on screen.
	 */
	private void paintCurrent(Graphics graphics) {
		switch (Screen.state) {
		case 9:
			this.drawLoading(graphics);
			return;
		case 10:
			return;
		case 11:
			return;
		case 16:
			this.paintBackdrop(graphics);
			return;
		case 19:
			this.paintUnitInfo(graphics);
			return;
		case 20:
			this.paintBuyList(graphics);
			return;
		case 26:
			return;
		case 35:
			paintBlackout(graphics);
			return;
		case 39:
			this.paintSaving(graphics);
			return;
		case 43:
			this.paintWeaponList(graphics);
			return;
		case 44:
			this.paintInfo(graphics);
			return;
		case 12:
		case 13:
		case 14:
		case 15:
		case 17:
		case 18:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 34:
		case 36:
		case 37:
		case 38:
		case 40:
		case 45:
		case 46:
		case 48:
		case 49:
		case 50:
		case 51:
			this.renderScene(graphics);
			return;
		default:
			return;
		}
	}

	/**
	 * Shop page. When funds are short, a notice band is drawn across the middle of the screen,
	 * anchored TOP | HCENTER (17).
	 */
	private void paintBuyList(Graphics graphics) {
		this.menuPanel.draw(graphics);
		if (this.noFundsShown) {
			graphics.setClip(0, 0, Screen.width, Screen.height);
			GameState.fillArea(graphics, 0, Screen.height / 2 - 20, Screen.width, 40, 11259375);
			graphics.drawString("资金不足", Screen.width / 2, Screen.height / 2 - 3, 17);
		}
	}

	private void paintSaving(Graphics graphics) {
		this.gameState.draw(graphics);
	}

	/**
	 * menuState 0 shows the save menu, 1 the saving notice, and 2 the overwrite prompt until
	 * recordConfirmed is set.
	 */
	private void paintSaveState(Graphics graphics) {
		switch (this.menuState) {
		case 0:
			this.gameState.draw(graphics);
			return;
		case 1:
			GameState.fillArea(graphics, 0, Screen.height / 2 - 20, Screen.width, 40, 2236962);
			graphics.setColor(16777215);
			graphics.drawString("储存中", Screen.width / 2, Screen.height / 2 - 5, 17);
			return;
		case 2:
			if (this.recordConfirmed) {
				GameState.fillArea(graphics, 0, Screen.height / 2 - 20, Screen.width, 40, 2236962);
				graphics.setColor(16777215);
				graphics.drawString("储存中", Screen.width / 2, Screen.height / 2 - 5, 17);
				return;
			}
			GameState.fillArea(graphics, 0, Screen.height / 2 - 20, Screen.width, 40, 2236962);
			graphics.setColor(16777215);
			graphics.drawString("是否覆盖", Screen.width / 2, Screen.height / 2 - 5, 17);
			this.drawButtons(graphics, true, true, false);
			break;
		default:
			break;
		}
	}

	/**
	 * For subState 1, builds the pause menu and shows it in state 23, with the text fade starting
	 * from black.
	 */
	private void initMenuScreen() {
		switch (Screen.subState) {
		case 1:
			this.battleMenu = new MainMenuScreen(Screen.width, Screen.height, 0, -30, true, false);
			this.resetFadeColor();
			Screen.state = 23;
			break;
		default:
			break;
		}
	}

    /**
     * Frame logic for every state other than 33. Most cases wait on isFrameReady, so their timing
     * depends on the shared frameCounter.
     */
    private void updateState() {
        switch(Screen.state) {
        case 9:
            loadStep();
            break;

        case 10:
            break;

        case 11:
            break;

        case 12:
            break;

        case 13:
            break;

        // State 14 runs the computer turn when the side is computer-controlled, advances unit
        // movement, and repeats a held key every 2 frames.
        case 14:
            updateRobotAi();
            mapView.advanceStep();
            if(actionPending && isFrameReady(2))
                handleSelectKey(heldKey);
            break;

        case 15:
            if(actionPending && isFrameReady(3))
                handleMapKey(heldKey);
            break;

        case 16:
            handleBattleResult();
            break;

        case 17:
            handleBattleResult();
            break;

        // State 18, the turn banner. The text fades in, and after turnBannerFrames frames the
        // start-of-turn checks run.
        case 18:
            actionPending = false;
            stepFadeColor(16777215);
            if(isFrameReady(turnBannerFrames)) {
                // Triggers are checked first with stateId 9 (turn limits) and then 6 (loss
                // counts). Only when neither fires does terrain healing run; without healing, play
                // starts in state 14.
                Screen.stateId = 9;
                byte nextState;
                if(checkTriggers())
                    nextState = 33;
                else {
                    Screen.stateId = 6;
                    if(checkTriggers())
                        nextState = 33;
                    else
                    if(updateUnitHealing())
                        nextState = 36;
                    else {
                        selectFirstUnit();
                        nextState = 14;
                    }
                }
                Screen.state = nextState;
                playSideMusic();
            }
            // On the first frame of the banner, the experience result is cleared and the next
            // active side is chosen.
            if(frameCounter == 1) {
                resetAttackResult();
                selectNextActiveSide();
            }
            break;

        case 19:
            break;

        case 20:
            // A paid purchase is placed on the next frame.
            if(buying)
                placeBoughtUnit();
            break;

        case 21:
            // The command menu slides in, and keys are accepted once it is in place.
            if(slideCommandMenu(112, 20))
                actionPending = true;
            else
                actionPending = false;
            break;

        case 22:
            stepFadeColor(16777215);
            break;

        case 23:
            break;

        case 24:
            break;

        case 25:
            break;

        case 26:
            break;

        case 27:
            // States 27 to 29 (help, settings and about) create gameState once and tick it every
            // frame.
            initGameState();
            gameState.tick();
            break;

        case 28:
            initGameState();
            gameState.tick();
            break;

        case 29:
            initGameState();
            gameState.tick();
            break;

        case 31:
            // State 31: movement advances, and endAttackTurn performs the computer's planned move.
            mapView.advanceStep();
            endAttackTurn();
            break;

        case 32:
            mapView.advanceStep();
            break;

        case 35:
            // State 35 applies the animated battle's results through playTurn.
            playTurn();
            break;

        case 36:
            if(healingShown) {
                // The increment is followed by advanceHealingSlot, which may move the index further.
                // Reaching marks.length ends the healing pass.
                healingSlot++;
                healingSlot = (byte)advanceHealingSlot();
                if(healingSlot == marks.length) {
                    selectFirstUnit();
                    Screen.stateId = 7;
                    if(checkTriggers())
                        Screen.state = 33;
                    else
                    if(advanceToNextUnit()) {
                        nextSide();
                        resetSelection();
                        System.gc();
                        Screen.state = 18;
                    } else {
                        Screen.state = 14;
                    }
                    return;
                }
                // A unit whose stat 8 is at or below 0 is destroyed once its number is shown.
                if(units[currentSide].stats[healingSlot][8] <= 0)
                    healingDestroyed = true;
            }
            break;

        case 37:
            updateSelection();
            break;

        case 39:
            break;

        case 40:
            // State 40 writes the save every 2 frames once the save is confirmed, and saveDone
            // then returns to the previous state.
            if(recordConfirmed && isFrameReady(2)) {
                saveGame();
                if(saveDone) {
                    saveDone = false;
                    Screen.state = Screen.returnState;
                }
            }
            break;

        case 44:
            beginAction();
            break;

        case 45:
            finishExplosion();
            break;

        case 48:
            // codeDigits doubles as the "already set up" marker, so this block runs once per
            // entry into state 48.
            if(codeDigits == null) {
                noWrongDigit = true;
                codeTicks = 0;
                digitIndex = 0;
                codeDigits = new byte[4];
                digitImages = new Image[8];
                digitsHit = new byte[4];
                for(int k = 0; k < codeDigits.length; k++) {
                    int digit = (new Random().nextInt() >>> 1) % 10;
                    // When a digit repeats, the scan starts again from index 0 (earlier is set to
                    // -1 and then incremented), so the four digits end up distinct.
                    if(k >= 1) {
                        for(byte earlier = 0; earlier < k; earlier++)
                            if(digit == codeDigits[earlier]) {
                                earlier = -1;
                                digit = (new Random().nextInt() >>> 1) % 10;
                            }

                    }
                    codeDigits[k] = (byte)digit;
                    try {
                        // Glyph k is the first style of the digit and glyph k + 4 the second style
                        // of the same digit.
                        digitImages[k] = ResourceLoader.instance.loadImage("/lzn/0" + codeDigits[k] + ".bin");
                        digitImages[k + 4] = ResourceLoader.instance.loadImage("/lzn/" + codeDigits[k] + ".bin");
                    }
                    catch(IOException ioexception) {
                        ioexception.printStackTrace();
                    }
                }

            }
            if(isFrameReady(10))
                codeTicks++;
            // Leaves state 48 when all 4 digits are matched, when noWrongDigit is cleared, or after
            // 10 ticks. setupBattle receives true unless all 4 were matched.
            if(digitIndex == codeDigits.length || !noWrongDigit || codeTicks == 10) {
                setupBattle(digitIndex != codeDigits.length);
                Screen.state = 17;
            }
            break;

        case 49:
            // State 49: movement advances while the heal animation runs.
            mapView.advanceStep();
            updateHeal();
            break;

        case 50:
            if(isFrameReady(2))
                initMenuScreen();
            break;

        case 30:
        case 33:
        case 34:
        case 38:
        case 41:
        case 42:
        case 43:
        case 46:
        case 47:
        default:
            return;
        }
    }

    // 存档
    private void saveGame()
    {
        int ai[];
        // menuState 0 only keeps the save panel ticking, 1 creates new records, and 2 replaces the
        // existing ones once the overwrite was confirmed.
        switch(menuState)
        {
          case 0:
            initGameState();
            gameState.tick();
            break;
          case 1:
            // Each createRecord is followed by one write that fills that record. loadGame and
            // loadMapState open the same names in the same order.
            saveStore.createRecord("saveMW");
            ai = buildSaveArray();
            saveStore.write(ai);
            saveStore.createRecord("saveMWgiveWay");
            // Without goal tiles a null grid is passed for this record.
            saveStore.write(goalTilesShown ? goalTiles : null);
            saveStore.createRecord("saveMWmapPorperty");
            saveStore.write(mapView.cellFlags);
            saveStore.createRecord("saveMWforceState");
            saveStore.write(mapView.layout);
            saveStore.createRecord("saveMWrobots");
            saveStore.write(units);
            saveStore.createRecord("saveMWtrigger");
            saveStore.write(eventTriggers);
            saveStore.createRecord("saveMWtriggerComplete");
            saveStore.write(toIntArray(eventFired));
            saveStore.createRecord("saveMWwin");
            saveStore.write(winTriggers);
            saveStore.createRecord("saveMWtargetComplete");
            saveStore.write(toIntArray(winFired));
            saveStore.createRecord("saveMWlost");
            saveStore.write(loseTriggers);
            saveStore.createRecord("saveMWLostComplete");
            saveStore.write(toIntArray(loseFired));
            saveStore.createRecord("saveMWstrCondition");
            String as[] = {
                winText, loseText
            };
            saveStore.write(as);
            saveStore.createRecord("saveMWfunds");
            saveStore.write(funds);
            // Tells state 40 to return to Screen.returnState on its next pass.
            saveDone = true;
            break;
          case 2:
            if(recordConfirmed)
            {
                // replaceRecord is used here because the records already exist.
                saveStore.replaceRecord("saveMW");
                ai = buildSaveArray();
                saveStore.write(ai);
                saveStore.replaceRecord("saveMWmapPorperty");
                saveStore.write(mapView.cellFlags);
                saveStore.replaceRecord("saveMWforceState");
                saveStore.write(mapView.layout);
                saveStore.replaceRecord("saveMWrobots");
                saveStore.write(units);
                saveStore.replaceRecord("saveMWtrigger");
                saveStore.write(eventTriggers);
                saveStore.replaceRecord("saveMWtriggerComplete");
                saveStore.write(toIntArray(eventFired));
                saveStore.replaceRecord("saveMWwin");
                saveStore.write(winTriggers);
                saveStore.replaceRecord("saveMWtargetComplete");
                saveStore.write(toIntArray(winFired));
                saveStore.replaceRecord("saveMWlost");
                saveStore.write(loseTriggers);
                saveStore.replaceRecord("saveMWLostComplete");
                saveStore.write(toIntArray(loseFired));
                saveStore.replaceRecord("saveMWstrCondition");
                String as1[] = {
                    winText, loseText
                };
                saveStore.write(as1);
                recordConfirmed = true;
                saveDone = true;
            }
            break;
        }
        System.gc();
    }
    
    // 布尔数组转整型数组（1=true, 0=false）
    private static int[] toIntArray(boolean[] a)
    {
        // Each true becomes 1, and false entries keep the default 0.
        int ai[] = new int[a.length];
        for(int i = 0; i < ai.length; i++)
            if(a[i])
                ai[i] = 1;

        return ai;
    }
    
    // 构建存档用的整型数组（关卡、单位状态、行动标志、弹药等）
    private int[] buildSaveArray()
    {
        // Fixed at 8 so that the hint-flag slots 14-21 always exist even when hintShown is
        // shorter. hintShown must therefore never hold more than 8 entries, or this loop
        // overruns.
        int ai[] = new int[8];
        for(int i = 0; i < hintShown.length; i++)
            ai[i] = hintShown[i] ? 1 : 0;

        // Slot layout: 0 chapter, 1-3 turn, side and slot, 4-5 selection row and column, 6-9
        // sideControl, 10-13 sidePresent, 14-21 hint flags, 22 sideCount, 23-26 counters, 27-29
        // GameState.soundSettings, 30 turnLimit, 31 turnLimitPending, 32-35 sideMusic. Per-side slots at index 2 or 3
        // are written as 0 unless sideCount exceeds that index, so with sideCount 2 the slots for sides
        // 2 and 3 hold 0.
        return (new int[] {
            Screen.stage, turnCount, currentSide, attackerIndex, mapView.selRow, mapView.selCol, sideControl[0], sideControl[1], sideCount <= 2 ? 0 : sideControl[2], sideCount <= 3 ? 0 : sideControl[3], 
            sidePresent[0], sidePresent[1], sideCount <= 2 ? 0 : sidePresent[2], sideCount <= 3 ? 0 : sidePresent[3], ai[0], ai[1], ai[2], ai[3], ai[4], ai[5], 
            ai[6], ai[7], sideCount, actionCount, lastEvent, lastWin, lastLose, GameState.soundSettings[0], GameState.soundSettings[1], GameState.soundSettings[2], 
            turnLimit, turnLimitPending ? 1 : 0, sideMusic[0], sideMusic[1], sideCount <= 2 ? 0 : sideMusic[2], sideCount <= 3 ? 0 : sideMusic[3]
        });
    }

    // 读取游戏存档，恢复所有状态
    private void loadGame()
    {
        saveStore.openRecord("saveMW");
        int ai[];
        // readInts returns the 36 slots written by buildSaveArray. Slot 0 is the stage, and the
        // side-dependent values are read from the end of the array.
        Screen.stage = (byte)(ai = saveStore.readInts())[0];
        // With 36 slots, length - 14 is slot 22, the side count. sideControl, sidePresent and
        // sideMusic are all sized by it.
        sideCount = ai[ai.length - 14];
        turnCount = (byte)ai[1];
        currentSide = (byte)ai[2];
        attackerIndex = (byte)ai[3];
        sideControl = new byte[sideCount];
        for(int i = 0; i < sideControl.length; i++)
            sideControl[i] = (byte)ai[i + 6];

        sidePresent = new int[sideCount];
        for(int j = 0; j < sidePresent.length; j++)
            sidePresent[j] = (byte)ai[j + 10];

        // hintShown is created only when it is missing, so the eight restored flags always have a
        // place to go.
        if(hintShown == null)
            hintShown = new boolean[8];
        hintShown[0] = ai[14] == 1;
        hintShown[1] = ai[15] == 1;
        hintShown[2] = ai[16] == 1;
        hintShown[3] = ai[17] == 1;
        hintShown[4] = ai[18] == 1;
        hintShown[5] = ai[19] == 1;
        hintShown[6] = ai[20] == 1;
        hintShown[7] = ai[21] == 1;
        actionCount = ai[ai.length - 13];
        lastEvent = ai[ai.length - 12];
        lastWin = ai[ai.length - 11];
        lastLose = ai[ai.length - 10];
        GameState.soundSettings[0] = (byte)ai[ai.length - 9];
        GameState.soundSettings[1] = (byte)ai[ai.length - 8];
        GameState.soundSettings[2] = (byte)ai[ai.length - 7];
        turnLimit = ai[ai.length - 6];
        turnLimitPending = ai[ai.length - 5] == 1;
        // Copies the three restored flags into Screen.savedSettings so the options match the save. This
        // happens before loadBattleData runs.
        System.arraycopy(GameState.soundSettings, 0, Screen.savedSettings, 0, 3);
        // With restore set to true, loadBattleData reloads the stage tables but keeps the
        // sideControl and sidePresent values restored above.
        loadBattleData(true);
        // sideMusic sits in the last four slots; with 36 slots and sideCount 2, slots 32 and 33
        // are read.
        sideMusic = new int[sideCount];
        for(int k = 0; k < sideMusic.length; k++)
            sideMusic[k] = ai[k + ai.length - 4];

        // The saved cursor cell is applied later, when loadStep re-centres the map at milestone
        // 65.
        savedCursorRow = (byte)ai[4];
        savedCursorCol = (byte)ai[5];
        System.gc();
    }

    // 读取地图状态（地块属性、单位数据等）
    private void loadMapState() {
        saveStore.openRecord("saveMWgiveWay");
        goalTiles = saveStore.readIntGrid();
        // A first cell of -1 in the stored grid means no goal tiles. Otherwise the grid is kept as
        // the goal tiles.
        goalTilesShown = goalTiles[0][0] != -1;
        saveStore.openRecord("saveMWmapPorperty");
        // cellFlags is read with the map's row and column counts, so mapView must already exist
        // when this runs.
        mapView.cellFlags = saveStore.readGrid(mapView.rowCount, mapView.colCount);
        saveStore.openRecord("saveMWforceState");
        mapView.layout = saveStore.readTable();
        units = new Unit[sideCount];
        // Units are created first and then filled by readUnits. The unit count comes from sideCount,
        // not from the record.
        for(int i = 0; i < sideCount; i++)
            units[i] = new Unit(spriteData, combat, input, this);

        saveStore.openRecord("saveMWrobots");
        // readUnits fills the stat rows of the Unit objects just created.
        saveStore.readUnits(units);
        saveStore.openRecord("saveMWtrigger");
        eventTriggers = saveStore.readIntGrid();
        saveStore.openRecord("saveMWtriggerComplete");
        int ai[] = saveStore.readInts();
        // Fired flags are stored as 1 and 0 ints and turned back into booleans.
        eventFired = new boolean[ai.length];
        for(int j = 0; j < eventFired.length; j++)
            if(ai[j] == 1)
                eventFired[j] = true;

        saveStore.openRecord("saveMWwin");
        winTriggers = saveStore.readIntGrid();
        saveStore.openRecord("saveMWtargetComplete");
        int ai1[] = saveStore.readInts();
        winFired = new boolean[ai1.length];
        for(int k = 0; k < winFired.length; k++)
            if(ai1[k] == 1)
                winFired[k] = true;

        saveStore.openRecord("saveMWlost");
        loseTriggers = saveStore.readIntGrid();
        saveStore.openRecord("saveMWLostComplete");
        int ai2[] = saveStore.readInts();
        loseFired = new boolean[ai2.length];
        for(int l = 0; l < loseFired.length; l++)
            if(ai2[l] == 1)
                loseFired[l] = true;

        saveStore.openRecord("saveMWstrCondition");
        String as[] = saveStore.readStrings();
        winText = as[0];
        loseText = as[1];
        saveStore.openRecord("saveMWfunds");
        funds = saveStore.readInts();
    }

    // 结束攻击回合
    private void endAttackTurn() {
        // Computer side in state 31. Every 5 frames, a unit still in state 2 has its planned move
        // committed the way the player's confirm does it.
        if(sideControl[currentSide] != 2)
            return;
        if(units[currentSide].stats[attackerIndex][16] == 2 && isFrameReady(5)) {
            mapView.setCellPacked(units[currentSide].stats[attackerIndex][1], units[currentSide].stats[attackerIndex][2], 0, 31);
            units[currentSide].setPath(attackerIndex, movePath);
            reachableCells = null;
            movePath = null;
            mapView.walkable = null;
            mapView.setCellPacked(mapView.selRow, mapView.selCol, currentSide, attackerIndex);
        }
        // Stat 16 of 0 means the move has finished. Unless a position trigger fires, control
        // returns to state 14 and the next plan row.
        if(units[currentSide].stats[attackerIndex][16] == 0 && !processBattleEvent()) {
            Screen.state = 14;
            aiPlanRow++;
        }
    }

    // 清空路径缓存
    private void clearAiPurchases() {
        // Sets every planned purchase of every side to -1.
        for(int i = 0; i < aiPurchases.length; i++) {
            for(int j = 0; j < aiPurchases[i].length; j++)
                aiPurchases[i][j] = -1;

        }
    }

    // 更新AI机器人行为
    private void updateRobotAi()
    {
        // One step of the computer turn, run from state 14 for a side with control code 2. aiStep
        // moves from reset through buying and planning to carrying out aiPlan row by row.
        if(sideControl[currentSide] != 2)
            return;
        switch(aiStep) {
        case 0:
            weaponCells = null;
            pathBlocked = false;
            resetAttackResult();
            aiStep = 1;
            break;

        case 1:
            boolean ownsFactory = false;
            boolean willBuy = false;
            byte cellIndex = 0;
            do {
                if(cellIndex >= cellOwners.length)
                    break;
                // Only cells owned by the current side count. A cell whose high bits are a
                // multiple of 10, a factory, sets ownsFactory.
                if(cellOwners[cellIndex] == currentSide) {
                    int i = mapView.getCellHighBits(cellPositions[cellIndex][0], cellPositions[cellIndex][1]);
                    if(i % 10 == 0)
                        ownsFactory = true;
                }
                cellIndex++;
            } while(true);
            if(ownsFactory) {
                for(int j = 0; j < buyLists[currentSide].length; j++) {
                    // Skips entries whose cost in spriteData.prices exceeds the side's remaining
                    // funds. The first affordable entry decides willBuy.
                    if(funds[currentSide] < spriteData.prices[buyLists[currentSide][j]])
                        continue;
                    // Buying also needs room under the 15-unit cap.
                    if(addUnitCount(currentSide, false))
                        willBuy = true;
                    else
                        willBuy = false;
                    break;
                }

            }
            if(willBuy) {
                // planPurchase picks the entry and cell. A target cell whose low value is below 30
                // already holds a unit, so the purchase is skipped.
                aiPurchases[currentSide] = level.planPurchase(currentSide);
                if(mapView.getCellLow(aiPurchases[currentSide][2], aiPurchases[currentSide][3]) < 30) {
                    aiStep = 2;
                    break;
                }
                if(!isBlocked(aiPurchases[currentSide][2], aiPurchases[currentSide][3])) {
                    // An unblocked cell gets the unit. Funds are charged here, and aiStep 4 waits
                    // 8 frames before planning.
                    boughtType = buyLists[currentSide][aiPurchases[currentSide][0]];
                    mapView.centerView(aiPurchases[currentSide][2], aiPurchases[currentSide][3]);
                    if(placeBoughtUnit()) {
                        aiStep = 4;
                        funds[currentSide] -= spriteData.prices[buyLists[currentSide][aiPurchases[currentSide][0]]];
                        aiPurchases[currentSide][0] = -1;
                    }
                }
            } else {
                aiStep = 2;
            }
            break;

        case 2:
            // Plans the acting unit's moves and attacks.
            aiPlan = level.planActions(currentSide, attackerIndex);
            aiPlanRow = 0;
            aiStep = 3;
            break;

        case 3:
            // Each planned row begins with an action code: 0 move, 1 attack, 2 to 4 change the
            // selected cell's owner, 5 end of this unit's plan. aiPlanRow steps through the rows.
            switch(aiPlan[aiPlanRow][0]) {
            // Move: every 7 frames the range and the path to the planned cell are built, and state
            // 31 carries out the move through endAttackTurn.
            case 0:
                if(isFrameReady(7)) {
                    reachableCells = computeRange(units[currentSide].stats[attackerIndex][1], units[currentSide].stats[attackerIndex][2], units[currentSide].stats[attackerIndex][14], 1, 10);
                    movePath = mapView.findPath(units[currentSide].stats[attackerIndex][1], units[currentSide].stats[attackerIndex][2], aiPlan[aiPlanRow][1], aiPlan[aiPlanRow][2]);
                    mapView.centerView(aiPlan[aiPlanRow][1], aiPlan[aiPlanRow][2]);
                    if(!pathBlocked)
                        mapView.setCellPacked(units[currentSide].stats[attackerIndex][1], units[currentSide].stats[attackerIndex][2], 0, 31);
                    Screen.state = 31;
                }
                break;

            case 1:
                // Attack: the target and weapon come from the plan row. prepareTargets fills the
                // reactions the defending player may choose (evade, defend, counter when a weapon
                // reaches, support when an ally stands next to the target), and state 21 shows
                // them.
                targetSide = aiPlan[aiPlanRow][2];
                targetUnit = aiPlan[aiPlanRow][3];
                actingSide = currentSide;
                actingSlot = attackerIndex;
                prepareTargets();
                resetCommandMenu(units[targetSide].stats[targetUnit][1]);
                weaponId = aiPlan[aiPlanRow][1];
                // The attack needs enough of stat 9 to cover the cost in column 10. The cost is
                // deducted only when GameState.soundSettings[2] is 1.
                if(units[currentSide].stats[attackerIndex][9] >= input.codes[weaponId][10]) {
                    if(GameState.soundSettings[2] == 1)
                        units[currentSide].stats[attackerIndex][9] -= input.codes[weaponId][10];
                    weaponCells = mapView.buildRingCells(units[currentSide].stats[attackerIndex][1], units[currentSide].stats[attackerIndex][2], input.codes[weaponId][5], input.codes[weaponId][4] - 1);
                    mapView.centerView(units[targetSide].stats[targetUnit][1], units[targetSide].stats[targetUnit][2]);
                    Screen.state = 21;
                }
                aiPlanRow++;
                break;

            case 2:
                // Code 2 rewrites the cursor cell as 50 plus its units digit and clears its owner
                // entry. The units digit picks the fxTable column, 0 for a cell that sells units.
                int k = mapView.selRow;
                int k1 = mapView.selCol;
                int i2 = mapView.getCellValue(k, k1);
                byte byte1 = (byte)(i2 % 10);
                mapView.setCellValue(k, k1, 50 + byte1);
                for(int k2 = 0; k2 < cellPositions.length; k2++)
                    if(k == cellPositions[k2][0] && k1 == cellPositions[k2][1])
                        cellOwners[k2] = -1;

                if(byte1 == 0)
                    mapView.setCellData(k, k1, fxTable[5][0]);
                else
                    mapView.setCellData(k, k1, fxTable[5][1]);
                units[currentSide].stats[attackerIndex][16] = 3;
                aiPlanRow++;
                break;

            case 3:
                // Code 3 writes 40 plus the units digit and records the current side as the owner.
                int l = mapView.selRow;
                int i1 = mapView.selCol;
                int j2 = mapView.getCellValue(l, i1);
                byte byte2 = (byte)(j2 % 10);
                mapView.setCellValue(l, i1, 40 + byte2);
                for(int l2 = 0; l2 < cellPositions.length; l2++)
                    if(l == cellPositions[l2][0] && i1 == cellPositions[l2][1])
                        cellOwners[l2] = currentSide;

                if(byte2 == 0)
                    mapView.setCellData(l, i1, fxTable[4][0]);
                else
                    mapView.setCellData(l, i1, fxTable[4][1]);
                units[currentSide].stats[attackerIndex][16] = 3;
                aiPlanRow++;
                break;

            case 4:
                // Code 4 writes the side's own code, side * 10 plus the units digit; for example,
                // side 1 on a selling cell gives 10.
                int j = mapView.selRow;
                int j1 = mapView.selCol;
                int k2 = mapView.getCellValue(j, j1);
                byte byte3 = (byte)(k2 % 10);
                mapView.setCellValue(j, j1, currentSide * 10 + byte3);
                for(int i3 = 0; i3 < cellPositions.length; i3++)
                    if(j == cellPositions[i3][0] && j1 == cellPositions[i3][1])
                        cellOwners[i3] = currentSide;

                if(byte3 == 0)
                    mapView.setCellData(j, j1, fxTable[currentSide][0]);
                else
                    mapView.setCellData(j, j1, fxTable[currentSide][1]);
                units[currentSide].stats[attackerIndex][16] = 3;
                aiPlanRow++;
                break;

            case 5:
                Screen.stateId = 8;
                if(checkTriggers()) {
                    Screen.state = 33;
                    break;
                }
                Screen.stateId = 12;
                if(checkTriggers()) {
                    Screen.state = 33;
                    break;
                }
                Screen.stateId = 7;
                if(checkTriggers()) {
                    Screen.state = 33;
                    break;
                }
                // Once the end delay passes, the path cache is cleared and the next side or unit
                // takes over. aiStep 0 restarts the cycle for that side or unit.
                if(isFrameReady(10)) {
                    clearAiPurchases();
                    if(advanceToNextUnit()) {
                        nextSide();
                        System.gc();
                        Screen.state = 18;
                    }
                    resetSelection();
                    aiStep = 0;
                    break;
                }
                // Until the end delay passes, a surviving unit is kept on its cell and marked
                // finished, while a destroyed unit (type -1) has its cell cleared and stat 16 set
                // to -1.
                if(units[currentSide].stats[attackerIndex][0] != -1) {
                    mapView.centerView(units[currentSide].stats[attackerIndex][1], units[currentSide].stats[attackerIndex][2]);
                    mapView.setCellPacked(units[currentSide].stats[attackerIndex][1], units[currentSide].stats[attackerIndex][2], currentSide, attackerIndex);
                    units[currentSide].stats[attackerIndex][16] = 3;
                } else {
                    mapView.setCellPacked(units[currentSide].stats[attackerIndex][1], units[currentSide].stats[attackerIndex][2], 0, 31);
                    units[currentSide].stats[attackerIndex][16] = -1;
                }
                break;
            }
            break;

        case 4:
            // After a purchase, the computer waits 8 frames before planning the new unit's
            // actions.
            if(isFrameReady(8))
                aiStep = 2;
            break;
        }
    }

    // 镜头跟随单位，战斗结束后检查触发条件
    private void updateSelection()
    {
        // Keeps the camera on the unit picked by levelUpSide and levelUpSlot. The triggers are
        // checked once levelUpShown is set, in the order 8, 12 and then 7.
        mapView.centerView(units[levelUpSide].stats[levelUpSlot][1], units[levelUpSide].stats[levelUpSlot][2]);
        if(levelUpShown) {
            resetAttackResult();
            levelUpShown = false;
            Screen.stateId = 8;
            byte nextState;
            if(checkTriggers())
                nextState = 33;
            else {
                Screen.stateId = 12;
                if(checkTriggers())
                    nextState = 33;
                else {
                    Screen.stateId = 7;
                    if(checkTriggers())
                        nextState = 33;
                    else {
                        // No trigger fired, so the next unit is selected and play continues in
                        // state 14.
                        advanceToNextUnit();
                        nextState = 14;
                    }
                }
            }
            Screen.state = nextState;
        }
    }

    // 播放爆炸动画，结束后移除单位
    private void finishExplosion() {
        // Steps the explosion every 5 frames. After the last of boomCount frames, the unit's slot
        // is cleared, its cell emptied and its side's loss count raised.
        if(isFrameReady(5)) {
            if(animationFrame < boomCount - 1) {
                animationFrame++;
                return;
            }
            boomImages = null;
            animationFrame = 0;
            units[destroyedSide].clearSlot(destroyedSlot);
            mapView.setCellPacked(units[destroyedSide].stats[destroyedSlot][1], units[destroyedSide].stats[destroyedSlot][2], 0, 31);
            lossCounts[destroyedSide]++;
            // If nobody gains a level, the destruction triggers (stateId 7) are checked before
            // play resumes.
            if(!gainExperience()) {
                Screen.stateId = 7;
                byte nextState;
                if(checkTriggers())
                    nextState = 33;
                else {
                    if(sideControl[currentSide] == 1)
                        advanceToNextUnit();
                    nextState = 14;
                }
                Screen.state = nextState;
            }
        }
    }

    // 开始移动动作
    private void beginAction() {
        // State 44 waits until the moved unit has stopped. For the player it then checks the
        // pattern triggers and, if none fires, reopens the menu in its after-move form.
        if(!units[currentSide].moving) {
            if(sideControl[currentSide] == 1) {
                if(processBattleEvent())
                    return;
                Screen.state = 21;
                resetSelection();
                planMoves(currentSide, attackerIndex, true);
            }
        }
    }

    // 处理战斗演出结果
    private void handleBattleResult()
    {
        // States 16 and 17 wait for the battle to end and choose what follows.
        byte nextState;
        // With GameState.soundSettings[2] at 0 only the battle scene is awaited, and state 35 follows.
        // Otherwise the battle engine's result code drives the next step.
        if(GameState.soundSettings[2] == 0) {
            if(!battleScene.isDone())
                return;
            nextState = 35;
        } else {
            switch(battleEngine.advance()) {
            // Result 0 ends the exchange: the attacker is marked finished and experience is
            // applied. A level-up leaves the state change to gainExperience (37).
            case 0:
                units[currentSide].stats[attackerIndex][16] = 3;
                resetSelection();
                if(!gainExperience()) {
                    Screen.stateId = 8;
                    if(checkTriggers())
                        nextState = 33;
                    else {
                        Screen.stateId = 12;
                        if(checkTriggers())
                            nextState = 33;
                        else {
                            Screen.stateId = 7;
                            if(checkTriggers())
                                nextState = 33;
                            else
                            if(sideControl[currentSide] == 1) {
                                advanceToNextUnit();
                                nextState = 14;
                            } else {
                                nextState = 14;
                            }
                        }
                    }
                } else {
                    return;
                }
                break;

            // Result 5 keeps the view on the unit the engine is currently animating.
            case 5:
                mapView.centerView(units[battleEngine.unitIndices[battleEngine.step]].stats[battleEngine.slotIndices[battleEngine.step]][1], units[battleEngine.unitIndices[battleEngine.step]].stats[battleEngine.slotIndices[battleEngine.step]][2]);
                return;

            default:
                return;

            // Result 6 records the destroyed unit and slot for finishExplosion in state 45.
            case 6:
                units[currentSide].stats[attackerIndex][16] = 3;
                destroyedSide = (byte)battleEngine.activeSide;
                destroyedSlot = (byte)battleEngine.activeSlot;
                nextState = 45;
                break;
            }
        }
        Screen.state = nextState;
    }

	/**
	 * State 35, after an animated battle. It applies the damage and energy costs stored by the
	 * setup methods, restores the side music and checks level-ups and triggers, running every 2
	 * frames.
	 */
	private void playTurn() {
		if (!isFrameReady(2))
			return;
		if (GameState.soundSettings[2] == 0) {
			// A won mini-game's bonus damage replaces the defender's damage once and is then zeroed.
			if (battleScene.isMiniGameWon()) {
				damageTaken[targetSide] = bonusDamage;
				bonusDamage = 0;
			}
			battleScene.update();
			units[currentSide].stats[attackerIndex][16] = 3; // set moved flag
			// Fields 8 and 9 receive minus the damage and minus the energy cost through
			// applyStats. A false result means the unit was destroyed.
			byte[] _unitStats = { 8, 9 };
			int[] _unitBonus = { -damageTaken[currentSide], -energyCosts[currentSide] };
			// A failed apply records the unit in destroyedSide and destroyedSlot and switches to state
			// 45, which also stops the experience and trigger checks below.
			if (!units[currentSide].applyStats(attackerIndex, _unitStats, _unitBonus)) {
				destroyedSide = currentSide;
				destroyedSlot = attackerIndex;
				Screen.state = 45;
			}
			int[] _targetBonus = { -damageTaken[targetSide], -energyCosts[targetSide] };
			// supportSlot, when not -1, takes the hit in place of targetUnit, then is cleared
			// so it is used for one fight only.
			if (supportSlot == -1) {
				if (!units[targetSide].applyStats(targetUnit, _unitStats, _targetBonus)) {
					destroyedSide = targetSide;
					destroyedSlot = targetUnit;
					Screen.state = 45;
				}
			} else {
				if (!units[targetSide].applyStats(supportSlot, _unitStats, _targetBonus)) {
					destroyedSide = targetSide;
					destroyedSlot = supportSlot;
					Screen.state = 45;
				}
				supportSlot = -1;
			}
			resetDamage();
			resetEnergyCosts();
			GameCanvas.musicId = sideMusic[currentSide];
			playMusic();
			mapView.centerView(units[currentSide].stats[attackerIndex][1], units[currentSide].stats[attackerIndex][2]);
			// If the fight causes no explosion and no level-up, triggers for stateIds 8, 12 and 7
			// are tried in turn. A level-up shows state 37 instead.
			if (Screen.state != 45 && !gainExperience())
			{
				Screen.stateId = 8;
				if (checkTriggers())
					Screen.state = 33;
				else {
					Screen.stateId = 12;
					if (checkTriggers())
						Screen.state = 33;
					else {
						Screen.stateId = 7;
						if (checkTriggers())
							Screen.state = 33;
						else {
							if (sideControl[currentSide] == 1) {

							}
							Screen.state = 14;
							targetSide = -1;
							targetUnit = -1;
							return;
						}
					}
				}
			} else if (Screen.state != 45)
				Screen.state = 37;
		}
	}

	/** Max HP / 50 of one side of the fight, doubled when its flag is set. */
	private int[] calcStatBonus(int slotA, int indexA, int slotB, int indexB, boolean flagA, boolean flagB) {
		int[] result = new int[2];
		if (sideControl[currentSide] == 1) {
			if (slotB == -1)
				return result;
			// With a maximum of 250, 250 / 50 gives 5, or 10 when the flag is set.
			result[0] = (units[slotB].stats[indexB][22] / 50)
					+ (flagB ? (units[slotB].stats[indexB][22] / 50) : 0);
		} else {
			if (slotA == -1 || slotB == -1)
				return result;
			result[1] = (units[slotA].stats[indexA][22] / 50)
					+ (flagA ? (units[slotA].stats[indexA][22] / 50) : 0);
		}
		return result;
	}

	/** Recompute a unit's stats for its level. */
	private void refreshStats(int col, int row) { // Base values of the unit's type
		// Fields 22 and 23 get new maxima while the current values in 8 and 9 are left unchanged.
		// Fields 10 to 13 and their copies 24 to 27 are both set from the level.
		int[] stats = spriteData.getRow(units[col].stats[row][0]);
		units[col].stats[row][22] = combat.lookupValue(stats[0], units[col].stats[row][6], 0);
		units[col].stats[row][23] = combat.lookupValue(stats[1], units[col].stats[row][6], 1);
		units[col].stats[row][24] = units[col].stats[row][10] = combat.lookupValue(stats[2],
				units[col].stats[row][6], 2);
		units[col].stats[row][25] = units[col].stats[row][11] = combat.lookupValue(stats[3],
				units[col].stats[row][6], 3);
		units[col].stats[row][26] = units[col].stats[row][12] = combat.lookupValue(stats[4],
				units[col].stats[row][6], 4);
		units[col].stats[row][27] = units[col].stats[row][13] = combat.lookupValue(stats[5],
				units[col].stats[row][6], 5);
	}

	/**
	 * Adds attackResult to the unit that earned it and applies level-ups. It returns true, and
	 * switches to state 37, when a level is gained. Example: with expPerLevel 500, stat 5 at 450
	 * plus 700 gives two levels and leaves 150.
	 */
	private boolean gainExperience() {
		boolean exp = false;
		// Only the side on type 2 gains experience as the defender; the level is capped at 99.
		if (sideControl[currentSide] == 2 && units[targetSide].stats[targetUnit][6] < 99) {
			units[targetSide].stats[targetUnit][5] += attackResult[1];
			// Several levels can be gained at once; the leftover stays in stat 5.
			while (units[targetSide].stats[targetUnit][5] >= expPerLevel && units[targetSide].stats[targetUnit][6] < 99) {
				units[targetSide].stats[targetUnit][5] -= expPerLevel;
				units[targetSide].stats[targetUnit][6]++;
				exp = true;
			}
			// levelUpSide and levelUpSlot record which unit levelled up for state 37.
			if (exp) { // Level up: recompute the unit's stats
				levelUpSide = targetSide;
				levelUpSlot = targetUnit;
				refreshStats(targetSide, targetUnit);
				Screen.state = 37;
				return true;
			}
		}
		if (sideControl[currentSide] == 1 && units[currentSide].stats[attackerIndex][0] != -1
				&& units[currentSide].stats[attackerIndex][6] < 99) {
			units[currentSide].stats[attackerIndex][5] += attackResult[0];
			while (units[currentSide].stats[attackerIndex][5] >= expPerLevel && units[currentSide].stats[attackerIndex][6] < 99) {
				units[currentSide].stats[attackerIndex][5] -= expPerLevel;
				units[currentSide].stats[attackerIndex][6]++;
				exp = true;
			}
			if (exp) { // Level up: recompute the unit's stats
				levelUpSide = currentSide;
				levelUpSlot = attackerIndex;
				refreshStats(currentSide, attackerIndex);
				Screen.state = 37;
				return true;
			}
		}
		attackResult[0] = 0;
		attackResult[1] = 0;
		return false;
	}

	/** Build the command menu against the target unit. */
	private void prepareTargets() {
		// Reaction menu for the player defending against a computer attack: command 4 (evade) and
		// 6 (defend) always, 5 (counter) when one of the target's weapons can answer, and 7
		// (support) when an ally stands next to the target.
		resetTurnMenuRow();
		commandIds[0] = 4;
		commandIds[1] = 6;
		weaponRows = units[targetSide].buildInfo(input, targetUnit);
		// Tile distance between attacker and target, compared with each weapon's minimum and
		// maximum distance.
		int uDistance = TileMap.manhattanDistance(units[currentSide].stats[attackerIndex][1],
				units[currentSide].stats[attackerIndex][2],
				units[targetSide].stats[targetUnit][1], units[targetSide].stats[targetUnit][2]);
		for (int i = 1; i < weaponRows.length; ++i) {
			if (weaponRows[i][7] != null) {
				int index = Integer.parseInt(weaponRows[i][7]);
				short maxDist = input.codes[index][5];
				short minDist = input.codes[index][4];
				// Usable when in range, not type 6 or 2, and the stat requirement is met
				if (uDistance <= maxDist && uDistance >= minDist
						&& input.codes[Integer.parseInt(weaponRows[i][weaponRows[i].length - 1])][0] != 6
						&& (input.codes[Integer.parseInt(weaponRows[i][weaponRows[i].length - 1])][9] == -1
								|| input.codes[Integer.parseInt(weaponRows[i][weaponRows[i].length - 1])][10] == -1
								|| units[targetSide].stats[targetUnit][input.codes[Integer.parseInt(
										weaponRows[i][weaponRows[i].length - 1])][9]] >= input.codes[Integer
												.parseInt(weaponRows[i][weaponRows[i].length - 1])][10])
						&& input.codes[Integer.parseInt(weaponRows[i][weaponRows[i].length - 1])][7] != 2) {
					commandIds[2] = 5;
				} else {
					weaponRows[i][weaponRows[i].length - 2] = "0";
				}
			}
		}
		boolean targets = false;
		// Checks the four neighbours of the target. Each unit with layout code 3, treated as
		// allied throughout this class, is added to supportCells as a row and column.
		int[] x = { 1, 0, -1, 0 };
		int[] y = { 0, 1, 0, -1 };
		int i = 0;
		for (int j = 0; j < x.length; ++j) {
			int k = units[targetSide].stats[targetUnit][1];
			int h = units[targetSide].stats[targetUnit][2];
			int m = k + x[j];
			int n = h + y[j];
			if (m >= 0 && m < mapView.rowCount && n >= 0 && n < mapView.colCount) {
				int uNum = mapView.getCellType(m, n);
				int uIndex = mapView.getCellLow(m, n);
				if (uIndex < 31) {
					if (mapView.getLayout(uNum, targetSide) == 3) {
						supportCells[i++] = (byte) m;
						supportCells[i++] = (byte) n;
						targets = true;
					}
				}
			}
		}
		if (targets) {
			if (commandIds[2] != -1)
				commandIds[3] = 7;
			else
				commandIds[2] = 7;
		}
	}

	/** Build the command menu for the unit on the selected cell. */
	private void planMoves(int col, int row, boolean unit) {
		int _units;
		// Runs only when the cursor is on this unit's slot.
		if (row == mapView.getCellLow(mapView.selRow, mapView.selCol)) {
			resetTurnMenuRow();
			if (sideControl[col] == 1) {
				_units = 0;
				byte[] scriptLocs = spriteData.findWeapons(units[col].stats[row][0],
						units[col].stats[row][7]);
				enemyTargets = new byte[scriptLocs.length][];
				healTargets = new byte[scriptLocs.length][];
				for (byte id = 0; id < scriptLocs.length; id++) {
					 // Scripts aimed at other sides
					if (input.codes[scriptLocs[id]][0] == 2 || input.codes[scriptLocs[id]][0] == 3
							|| input.codes[scriptLocs[id]][1] != 8
							|| input.codes[scriptLocs[id]][2] < 0
							|| input.codes[scriptLocs[id]][3] < 0
							|| input.codes[scriptLocs[id]][10] == -1
							|| units[col].stats[row][input.codes[scriptLocs[id]][9]] < input.codes[scriptLocs[id]][10]) {
						if (units[col].stats[row][9] >= input.codes[scriptLocs[id]][10]) {
							byte[][] poundTrip = mapView.buildRingCells(units[col].stats[row][1],
									units[col].stats[row][2], input.codes[scriptLocs[id]][5],
									input.codes[scriptLocs[id]][4] - 1);
							byte[] trip = new byte[poundTrip.length * 2];
							int j = 0;
							for (int i = 0; i < poundTrip.length; ++i) { // Collect units in range not allied to this side
								if (poundTrip[i][0] >= 0 && poundTrip[i][1] >= 0
										&& poundTrip[i][0] < mapView.rowCount && poundTrip[i][1] < mapView.colCount) {
									int cVal = mapView.getCellType(poundTrip[i][0], poundTrip[i][1]);
									int rVal = mapView.getCellLow(poundTrip[i][0], poundTrip[i][1]);
									if (rVal != 31 && mapView.getLayout(cVal, col) != 3) {
										trip[j++] = (byte) cVal;
										trip[j++] = (byte) rVal;
									}
								}
							}
							if (j != 0) {
								enemyTargets[id] = new byte[j];
								System.arraycopy(trip, 0, enemyTargets[id], 0, j);
								_units = 1;
							}
						}
						// Scripts aimed at wounded allies
					} else if (input.codes[scriptLocs[id]][0] == 6 && input.codes[scriptLocs[id]][1] == 8
							&& input.codes[scriptLocs[id]][2] >= 0
							&& input.codes[scriptLocs[id]][3] >= 0
							&& units[col].stats[row][input.codes[scriptLocs[id]][9]] >= input.codes[scriptLocs[id]][10]) {
						byte[][] poundTrip = mapView.buildRingCells(units[col].stats[row][1],
								units[col].stats[row][2], input.codes[scriptLocs[id]][5],
								input.codes[scriptLocs[id]][4] - 1); // Collect allied units in range below max HP
								byte[] trip = new byte[poundTrip.length * 2];
								int j = 0;
						for (int i = 0; i < poundTrip.length; ++i) {
							if (poundTrip[i][0] >= 0 && poundTrip[i][1] >= 0
									&& poundTrip[i][0] < mapView.rowCount && poundTrip[i][1] < mapView.colCount) {
								int cVal = mapView.getCellType(poundTrip[i][0], poundTrip[i][1]);
								int rVal = mapView.getCellLow(poundTrip[i][0], poundTrip[i][1]);
								if (rVal != 31 && mapView.getLayout(cVal, col) == 3
										&& units[cVal].stats[rVal][8] < units[cVal].stats[rVal][22]) {
									trip[j++] = (byte) cVal;
									trip[j++] = (byte) rVal;
								}
							}
						}
						if (j != 0) {
							healTargets[id] = new byte[j];
							System.arraycopy(trip, 0, healTargets[id], 0, j);
							_units = 1;
						}
					}

				}
				// Add the scripts to the command menu
				if (_units == 1) {
					for (int i = 0; i < commandIds.length; ++i) {
						if (commandIds[i] == -1) {
							commandIds[i] = 2;
							break;
						}
					}
				}
				// The mode passed to handleSelection is 4 after a move (building capture), 1 on
				// the side's own turn and 2 for another side.
				if (col == currentSide) {
					if (unit)
						handleSelection(units[col].stats[row][1], units[col].stats[row][2], 4);
					else
						handleSelection(units[col].stats[row][1], units[col].stats[row][2], 1);
				} else
					handleSelection(units[col].stats[row][1], units[col].stats[row][2], 2);
				// Commands are appended in this order: attack, move (only before the unit has
				// moved), wait, then info while the unit is not finished. A unit that can attack
				// and has not moved gets {2, 3, 1, 0, -1, ...}.
				if (unit == false) {
					for (int i = 0; i < commandIds.length; ++i) {
						if (commandIds[i] == -1) {
							commandIds[i] = 3;
							break;
						}
					}
				}
				for (int i = 0; i < commandIds.length; ++i) {
					if (commandIds[i] == -1) {
						commandIds[i] = 1;
						break;
					}
				}
				// Only for a unit that has not finished its turn
				if (units[col].stats[row][16] != 3) {
					for (int i = 0; i < commandIds.length; ++i) {
						if (commandIds[i] == -1) {
							commandIds[i] = 0;
							break;
						}
					}
				}
				Screen.state = 21;
			} else {
				// Other sides get only command 0
				for (int i = 0; i < commandIds.length; ++i) {
					if (commandIds[i] == -1) {
						commandIds[i] = 0;
						break;
					}
				}
				Screen.state = 21;
			}
			resetCommandMenu(units[col].stats[row][1]);
		}
	}

	private void handleSelection(int x, int y, int mode) {
		int cell = mapView.getCellHighBits(x, y);
		int type = cell / 10;
		// Mode 3, an empty factory of the side (value side * 10): the list of what it sells
		// (buyLists), one page a unit laid out as Unit.exportStats; a pick returns column 12.
		if (mode == 3 && cell == currentSide * 10 && buyLists[currentSide].length > 0) {
			int[] kinds = buyLists[currentSide];
			int[][] pages = new int[kinds.length][];
			String[][] names = new String[kinds.length][];
			for (int i = 0; i < kinds.length; i++) {
				int[] s = spriteData.getRow(kinds[i]);
				pages[i] = new int[]{0, 0, 0, s[0], s[1], s[2], s[3], s[4], s[5], s[6], spriteData.prices[kinds[i]], 1, kinds[i]};
				names[i] = new String[]{spriteData.mechNames[kinds[i]], null, spriteData.mechInfo[kinds[i]]};
			}
			menuPanel.load(new Image[]{spriteImages[kinds[0]][0]}, names, pages);
			menuPanel.wrapAround = true;
			menuPanel.itemCount = (byte) kinds.length;
			Screen.state = 20;
		}
		// Mode 4, a unit that has moved onto a building of no ally takes it one step, as the
		// computer's steps 2 to 4 do: an enemy's turns neutral (50+), then taken (40+), then the
		// side's. It ends the unit's action.
		if (mode == 4 && type != 6 && (type > 3 || mapView.getLayout(type, currentSide) != 3)) {
			// An enemy building becomes neutral (50s), a 50s building becomes 40s, and a 40s
			// building becomes the side's own. For example, value 12 with current side 0 becomes
			// 52 with owner -1.
			int owner = type == 5 ? 4 : type == 4 ? currentSide : 5;
			mapView.setCellValue(x, y, owner * 10 + cell % 10);
			for (int k = 0; k < cellPositions.length; k++) {
				if (cellPositions[k][0] == x && cellPositions[k][1] == y) {
					cellOwners[k] = (byte) (owner == 5 ? -1 : currentSide);
				}
			}
			mapView.setCellData(x, y, fxTable[owner][cell % 10 == 0 ? 0 : 1]);
			units[currentSide].stats[attackerIndex][16] = 3;
		}
		// Any cell of a type other than 6 reopens the command menu when the menu has entries.
		if (type != 6 && commandIds[0] != -1) {
			Screen.state = 21;
			resetCommandMenu(x);
		}
	}

	/**
	 * Checks the cells around a purchase target. The offsets add up, so the cells tested are (x,
	 * y+1), (x-1, y+1), (x-1, y), and then (x, y) twice. It returns false as soon as a tested cell
	 * is free or holds the current side.
	 */
	private boolean isBlocked(int startX, int startY) {
		int xPos = startX;
		int yPos = startY;
		int[] x = { 0, -1, 0, 1, 0 };
		int[] y = { 1, 0, -1, 0, 0 };
		for (int k = 0; k < x.length; ++k) {
			xPos += x[k];
			yPos += y[k];
			if (xPos >= 0 && yPos >= 0 && xPos < mapView.rowCount && yPos < mapView.colCount) {
				int cell = mapView.getCellType(xPos, yPos);
				if (k < 4) {
					if (cell == currentSide)
						return false;
					else if (mapView.getCellLow(xPos, yPos) >= 30)
						return false;
				} else {
					if (mapView.getCellLow(xPos, yPos) >= 30)
						return false;
				}
			}
		}
		return true;
	}

	/** Breadth-first search from the given cell for the nearest cell whose low value is 30 or more. */
	private int[] findNearestFreeCell(int startX, int startY) {
		// The first offset is (0, 0), so a free start cell is returned as it is.
		int row = 0;
		int[] x = { 0, 0, -1, 0, 1 };
		int[] y = { 0, 1, 0, -1, 0 };
		int k = 0;
		int m = startX;
		int n = startY;
		// walkable doubles as the visited set and is cleared when the search ends.
		mapView.walkable = new boolean[mapView.rowCount][mapView.colCount];
		int[][] trip = new int[mapView.rowCount * mapView.colCount + 1][2];
		do {
			for (int j = 0; j < x.length; ++j) {
				int nx = m + x[j];
				int ny = n + y[j];
				if (nx >= 0 && ny >= 0 && nx < mapView.rowCount && ny < mapView.colCount
						&& !mapView.walkable[nx][ny]) {
					int nick = mapView.getCellLow(nx, ny);
					trip[k][0] = nx; // x coordinate
					trip[k++][1] = ny; // y coordinate
					mapView.walkable[nx][ny] = true;
					if (nick >= 30) {
						mapView.walkable = null;
						int[] pos = { nx, ny };
						return pos;
					}
				}
			}
			row++;
			// trip is read as a queue; once row reaches k every queued cell has been searched.
			m = trip[row][0];
			n = trip[row][1];
		} while (row < k);
		mapView.walkable = null;
		return null;
	}

	/** Places the command menu off the right edge, at the top or bottom away from the unit. */
	private void resetCommandMenu(int index) {
		// Units in rows 4 and below get the menu at the top edge, and units in rows 0 to 3 get it
		// at Screen.height - 48.
		if (index > 3)
			commandMenuY = 0;
		else if (index <= 3)
			commandMenuY = (short) (Screen.height - 48);
		commandMenuX = (short) Screen.width;
	}

	/** Slides the command menu in from the right. */
	private boolean slideCommandMenu(int lower, int upper) {
		// Each call moves the menu 20 pixels left. For a width of 240 it passes 220, 200 and so on
		// down to 100, and clamps to 112 on the next call.
		if (commandMenuX > lower) {
			commandMenuX -= upper;
			return false;
		} else {
			commandMenuX = (short) lower;
			if (isHintShown(commandIds[commandIndex]))
				return true;
			// The hint for the highlighted command is shown once, the first time the menu settles
			// while that hint has not been shown.
			if (Screen.state != 34) {
				showHint(commandIds[commandIndex]);
				Screen.state = 34;
			}
		}
		return true;
	}

	/** Brightens the fade colour by one step while it is below the limit. */
	private void stepFadeColor(int upper) {
		// Starting from black, 15 calls reach 0xFFFFFF (15 × 0x111111), and the colour then stays
		// there.
		if (fadeColor < upper)
			fadeColor += 1118481;
	}

	/** Resets the fade colour to black. */
	private void resetFadeColor() {
		fadeColor = 0;
	}

	/** Check if the delay has finished. */
	private boolean isFrameReady(int delay) {
		// With delay 5, the fifth call since the last reset returns true and starts the count
		// again.
		frameCounter++;
		if (frameCounter >= delay) {
			frameCounter = 0;
			return true;
		}
		return false;
	}

	/** Ends a purchase in progress. */
	private void clearBuying() {
		if (buying)
			buying = false;
	}

	/** Pass the turn to the next side. */
	private void nextSide() {
		// Clears the finishing side's action states before moving to the next side.
		units[currentSide].resetStates();
		currentSide++;
		// Wraps to side 0 after the last of sideCount sides, counting one full turn.
		if (currentSide == sideCount) {
			currentSide = 0;
			turnCount++;
		}
	}

	/** Skip to the next side that is still active. */
	private void selectNextActiveSide() {
		// Skips sides that are absent or have control code 0, wrapping past the last side, then
		// selects the first unit that can still act and resets the computer step.
		while (sidePresent[currentSide] == 0 || sideControl[currentSide] == 0) {
			currentSide++;
			if (currentSide >= sidePresent.length)
				currentSide = 0;
		}
		advanceToNextUnit();
		mapView.centerView(units[currentSide].stats[attackerIndex][1], units[currentSide].stats[attackerIndex][2]);
		aiStep = 0;
	}

	/** Apply cell healing for the current side's units. */
	private boolean updateUnitHealing() {
		// Terrain recovery is a percentage of the maximum. Example: a maximum of 200 and recovery
		// 10 add 20, capped at the maximum. The method returns true when any HP was restored,
		// which makes state 18 go to state 36.
		short heal;
		boolean flag = false;
		clearMarks();
		healingSlot = 0;
		healingShown = true;
		for (int j = 0; j < 30; ++j) { // If the unit is alive
			if (units[currentSide].stats[j][0] != -1) {
				// update his hit points
				if ((heal = mapView.getHpRecovery(units[currentSide].stats[j][1], units[currentSide].stats[j][2])) != 0) {
					units[currentSide].stats[j][8] += (((units[currentSide].stats[j][22] * heal) / 100));
					units[currentSide].stats[j][8] = (units[currentSide].stats[j][8] > units[currentSide].stats[j][22]) ? units[currentSide].stats[j][22] : units[currentSide].stats[j][8];
					flag = true;
				}
				// update his magic points
				if ((heal = mapView.getEnRecovery(units[currentSide].stats[j][1], units[currentSide].stats[j][2])) != 0) {
					units[currentSide].stats[j][9] += (((units[currentSide].stats[j][23] * heal) / 100));
					units[currentSide].stats[j][9] = (units[currentSide].stats[j][9] > units[currentSide].stats[j][23]) ? units[currentSide].stats[j][23] : units[currentSide].stats[j][9];
				}
			}
		}
		healingSlot = -1;
		return flag;
	}

	/** Heal the next marked unit of the current side by its cell and centre the view on it. */
	private int advanceHealingSlot() {
		// Scans marks from healingSlot for the next entry that is not -1. It applies HP from
		// column 6 of that unit's entryTable row, caps it at the maximum and centres the view. It
		// returns marks.length when no entry is left.
		int k = healingSlot;
		while (k < marks.length) {
			if (marks[k] == -1) {
				k++;
			} else {
				healingShown = false;
				healingSlot = (byte) k;
				healingEntry = mapView.getCellData(units[currentSide].stats[k][1], units[currentSide].stats[k][2]);
				if (healingEntry >= 0)
					healingEntry--;
				units[currentSide].stats[k][8] += mapView.entryTable[healingEntry][6];
				if (units[currentSide].stats[k][8] > units[currentSide].stats[k][22])
					units[currentSide].stats[k][8] = units[currentSide].stats[k][22];
				mapView.centerView(units[currentSide].stats[k][1], units[currentSide].stats[k][2]);
				break;
			}
		}
		return k;
	}

	/** Shows the amount the terrain healed the unit in slot. */
	private boolean drawHealing(Graphics g, int slot, int amount) {
		// The amount is passed as a negative damage, so the number is shown as a gain.
		return units[currentSide].showDamage(g, slot, -amount, true);
	}

	/** Get next unit to move for current player. */
	private void selectFirstUnit() {
		// Picks the first live unit of the current side that has not finished, and centres the
		// view on it.
		for (int i = 0; i < 30; ++i) { // This unit still need to move
			if (units[currentSide].stats[i][0] != -1
					&& units[currentSide].stats[i][16] != 3) {
				attackerIndex = (byte) i;
				mapView.centerView(units[currentSide].stats[i][1], units[currentSide].stats[i][2]);
				break;
			}
		}
	}

	/** Black stripes transition effect. */
	private static boolean fillStripes(Graphics g, int zAlpha, int zXOff, int zYOff, int zPixelStep) {
		// Draws zXOff + 1 black bands of height zYOff, spaced zAlpha / zXOff apart. With a height
		// of 320 and 10 bands, the spacing is 32, so the screen counts as covered once
		// stripeHeight passes 32, after 17 frames of +2.
		g.setColor(0);
		if (zYOff > zAlpha / zXOff) {
			return true;
		}
		for (int i = 0; i <= zXOff; ++i) {
			g.fillRect(0, i * (zAlpha / zXOff), zPixelStep, zYOff);
		}
		return false;
	}

	/** Advance to the next queued sub-state. */
	private void stepLoading() {
		// Takes the next action row. When the queue runs out, play goes back to the turn loop,
		// either to a new turn in state 18 or to the next unit or side, and subState 127 matches
		// no scene case.
		if (actionCount >= actionQueue.length) {
			actionQueue = null;
			actionCount = 0;
			if (Screen.gcRequested) {
				Screen.gcRequested = false;
				System.gc();
				Screen.state = 18;
			} else {
				aiStep = 0;
				if (advanceToNextUnit()) {
					nextSide();
					resetSelection();
					Screen.state = 18;
				} else {
					Screen.state = 14;
				}
			}
			Screen.subState = 127;
			return;
		}
		Screen.subState = (byte) actionQueue[actionCount][0];
		actionCount++;
	}

	/** Dispatch update logic for current state. */
	private void dispatchState(int value) {
		// Keys in scripted scenes: subState 0 steps the chapter card, 1 lets cancel skip the
		// story, 2 advances dialogue, 7 leaves the loss banner for the main menu, 11 ends the
		// conditions panel, 14 skips the credits and 15 ends the win banner.
		switch (Screen.subState) {
				case 0x0 :
					checkTransition();
					break;
				case 0x1 :
					skipStoryScroll(value);
					break;
				case 0x2 :
					markReady();
					break;
				case 0x7 :
					if (actionPending) {
						Screen.state = 9;
						Screen.loadTarget = 9;
					}
					break;
				case 0xb :
					sceneStepDone = true;
					break;
				case 0xe :
					resetCredits();
					break;
				case 0xf :
					if (actionPending) {
						bannerImage = null;
						sceneStepDone = true;
					}
					break;
		}
	}

	/** Mark dialog as ready. */
	private void markReady() {
		// A key in a dialogue step only counts when a dialog exists.
		if (dialog != null)
			actionPending = true;
	}

	/** Dispatch rendering for current state. */
	private void drawState(Graphics g) {
		// Drawing for scripted scenes by subState. Most steps draw the map through renderScene,
		// and 126 draws the stripe transition.
		switch (Screen.subState) {
				case 0x0 :
					paintTransition(g);
					break;
				case 0x1 :
					paintStoryScroll(g);
					break;
				case 0x2 :
					renderScene(g);
					break;
				case 0x3 :
					renderScene(g);
					break;
				case 0x5 :
					renderScene(g);
					break;
				case 0x7 :
					renderScene(g);
					break;
				case 0x9 :
					break;
				case 0xb :
					renderScene(g);
					break;
				case 0xc :
					break;
				case 0xd :
					break;
				case 0xe :
					paintCredits(g);
					break;
				case 0xf :
					renderScene(g);
					break;
				case 0x10 :
					break;
				case 0x11 :
					renderScene(g);
					break;
				case 0x7e :
					stripesDone = fillStripes(g, Screen.height, 10, stripeHeight, Screen.width);
					break;
		}
	}

    private boolean stepScene()
    {
      // Runs the current scripted step for one frame. It returns true when the step is done, which
      // lets update take the next row; steps that return false wait for a key or for their own
      // animation.
      switch (Screen.subState) {
      case 0:
        // Chapter card: while no card exists, the stripe transition (subState 126) runs first and
        // then loads the card. checkTransition ends the step.
        if (chapterCard != null)
          return false;
        Screen.nextState = 0;
        Screen.subState = 126;
        break;
      case 1:
        // Story scroll: loaded after a transition, and finished once no lines remain above
        // scrollStopY.
        if (storyScroller == null) {
          Screen.nextState = 1;
          Screen.subState = 126;
        }
        else if (!storyScroller.hasLinesLeft(scrollStopY)){
          sceneProgress++;
          storyScroller = null;
          return true;
        }
        break;
      case 2:
        return runDialogue();
      case 3:
        return loadAppearSprites(true);
      case 17:
        return removeUnits();
      case 20:
        return transferUnits();
      case 5:
        return runEventStep();
      case 18:
        // Script step 18 sets a side's control code.
        setUnitState(actionQueue[actionCount - 1][1], actionQueue[actionCount - 1][2]);

        return true;
      case 6:
        // Loads a trigger table and repaints so the new conditions show.
        loadSceneData();
        refreshScene();

        return true;
      case 7:
        // Loss banner. It never finishes by itself; a key sends the game back to the main menu.
        showLogo(false);

        return false;
      case 8:
        loadSceneFrames();

        return true;
      case 10:
        return applySceneDelta();
      case 11:
        stepFadeColor(16777215);

        return false;
      case 19:
        markTriggerDone();

        return true;
      case 16:
        // Outside gameMode 0, the credits follow through loading target 7.
        if (Screen.gameMode != 0) {
          Screen.state = 9;
          Screen.loadTarget = 7;
        }
        return true;
      case 12:
        // Steps 12 and 13 start the next stage (target 5) and the end of the current one (target
        // 6) through loading.
        Screen.state = 9;
        Screen.loadTarget = 5;

        break;
      case 13:
        Screen.state = 9;
        Screen.loadTarget = 6;

        break;
      case 14:
        updateCredits();

        break;
      case 15:
        return showLogo(true);
      case 126:
        // loading state: waits until ready, then enters Screen.nextState
        if (!stripesDone)
        {
          // While loading is not finished, stripeHeight advances by 2 each frame. The byte wraps
          // after 128 calls.
          stripeHeight = ((byte)(stripeHeight + 2));
          return false;
        }
        System.gc();
        stripesDone = false;
        stripeHeight = 0;

        switch (Screen.nextState)
        {
        case 0:
          waitForTransition();

          break;
        case 1:
          waitForStoryScroll();
        }
        Screen.subState = Screen.nextState;
      }

      return false;
    }

    /** The new conditions show on the next frame. */
    private void refreshScene()
    {
      // Requests a repaint from the host so the next frame shows the new conditions.
      host.repaint();
    }

    private boolean runDialogue()
    {
      // Dialogue step. The dialogue is loaded on the first call, the view follows each line's
      // speaker, and a confirmed key advances or ends it.
      if (dialog == null) {
        if (battleData.loadDialogue(actionQueue[(actionCount - 1)][1]) == 0) {
          dialogImages = battleData.dialogueImages;
          dialogueSpeakers = battleData.dialogueSpeakers;
          dialogueLines = battleData.dialogueLines;
          dialogueFocus = battleData.dialogueFocus;

          battleData.dialogueImages = null;
          battleData.dialogueSpeakers = null;
          battleData.dialogueLines = null;
          battleData.dialogueFocus = null;
        }
        // If loadDialogue does not return 0, the arrays from the previous dialogue are reused. The
        // box sits 40 pixels above the bottom.
        dialog = new DialogBox(dialogImages == null ? null : dialogImages, dialogueSpeakers, dialogueLines, 0, Screen.height - 40, true);
      }

      if (dialog != null) {
        // keep the map centred on the unit or position tied to the current line
        if ((dialogueFocus.length > 0) && (dialogueSpeakers[dialog.lineIndex] >= 0)) {
          if ((dialogueFocus[dialogueSpeakers[dialog.lineIndex]][0] >= 0) && (dialogueFocus[dialogueSpeakers[dialog.lineIndex]][1] >= 0))
            mapView.centerView(units[dialogueFocus[dialogueSpeakers[dialog.lineIndex]][0]].stats[dialogueFocus[dialogueSpeakers[dialog.lineIndex]][1]][1], units[dialogueFocus[dialogueSpeakers[dialog.lineIndex]][0]].stats[dialogueFocus[dialogueSpeakers[dialog.lineIndex]][1]][2]);
          else {
            // Negative focus values are negated tile coordinates, so {-3, -5} centres on row 3,
            // column 5.
            mapView.centerView(-dialogueFocus[dialogueSpeakers[dialog.lineIndex]][0], -dialogueFocus[dialogueSpeakers[dialog.lineIndex]][1]);
          }
        }

        // A confirmed key shows the next line or, on the last line, clears the dialogue and ends
        // the step.
        if (actionPending) {
          if (dialog.isLastLine()) {
            dialog = null;
            shopPage = 0;
            dialogueSpeakers = null;
            dialogueLines = null;
            dialogueFocus = null;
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
      // Credits scroll up 1 pixel per frame. Once the last line is above the top, the closing
      // caption waits 20 frames, and loading then returns to the main menu.
      if (creditsText == null) {
        creditsText = new String("策划：^Rowan^^程序：^Quill^^美工：^Rowan^^脚本：^Tamsin^^测试：^Bramble^");
      }

      creditsY -= 1;

      if ((creditsEndY < 0) && (isFrameReady(20))) {
        creditsText = null;
        Screen.state = 9;
        Screen.loadTarget = 9;
      }

      return false;
    }

    /**
     * Black screen with the scrolling lines in white; after the scroll, two centred captions are
     * shown instead.
     */
    private void paintCredits(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, Screen.width, Screen.height);
      if (creditsEndY < 0) {
        g.drawString("示例游戏工作室", Screen.width / 2, Screen.height / 2 - 22, 17);

        g.drawString("演示出品", Screen.width / 2, Screen.height / 2, 17);
      } else {
        g.setColor(16777215);
        drawMultilineText(g, Screen.width / 2, creditsY, creditsText);
      }
    }

    /**
     * A key during the credits skips straight to the main menu load.
     */
    private void resetCredits()
    {
      creditsText = null;
      Screen.state = 9;
      Screen.loadTarget = 9;
    }

    private boolean loadSceneData()
    {
      // Fields after the first three are passed to loadScene as arguments. Field 1 chooses which
      // table comes back: 0 win, 1 loss, 2 events.
      int[] args = new int[actionQueue[(actionCount - 1)].length - 3];
      for (int i = 3; i < actionQueue[(actionCount - 1)].length; i++) {
        args[(i - 3)] = actionQueue[(actionCount - 1)][i];
      }

      battleData.loadScene(actionQueue[(actionCount - 1)][1], actionQueue[(actionCount - 1)][2], args);

      if (actionQueue == null) {
        actionQueue = battleData.actions;
      }

      switch (actionQueue[(actionCount - 1)][1]) {
      case 0:
        winTriggers = battleData.winTriggers;

        int pageBegin = 0; int pageIndex = 0; int pageX = 0;
        // rows of type 11 carry a tile list between -1 and Integer.MIN_VALUE
        for (int i = 0; i < winTriggers.length; i++) {
          if (winTriggers[i][0] == 11) {
            goalTilesShown = true;
            int j = 4;
            while (j < winTriggers[i].length) {
              if (winTriggers[i][j] != -1) {  
                j++;
              }
              else {
                pageX = i;
                pageIndex = j;
                // Example: -1 at index 5, pairs at 6 to 9 and MIN_VALUE at 10 give pageBegin 5, so
                // two goal tiles are copied from indexes 6, 7, 8 and 9.
                do {
                  j++; pageBegin++;
                }
                while (winTriggers[i][j] != Integer.MIN_VALUE);
                break;
              }
            }

          }

        }

        if (goalTilesShown) {
          goalTiles = new int[pageBegin / 2][2];
          for (int k = 0; k < goalTiles.length; k++) {
            goalTiles[k][0] = winTriggers[pageX][(++pageIndex)];
            goalTiles[k][1] = winTriggers[pageX][(++pageIndex)];
          }

        }

        winText = battleData.winText;

        winFired = new boolean[winTriggers.length];

        break;
      case 1:
        loseTriggers = battleData.loseTriggers;

        loseText = battleData.loseText;

        loseFired = new boolean[loseTriggers.length];

        break;
      case 2:
        eventTriggers = battleData.eventTriggers;

        eventFired = new boolean[eventTriggers.length];
      }

      // The loader's references are dropped so these tables are kept only here.
      battleData.actions = null;
      battleData.eventTriggers = null;
      battleData.winTriggers = null;
      battleData.loseTriggers = null;
      battleData.winText = null;
      battleData.loseText = null;

      return true;
    }

    private void checkTransition() {
      // When the transition reports that it is finished, it is released and the step is
      // flagged as done.
      if ((chapterCard != null) && (!chapterCard.update())) {
        sceneStepDone = true;
        chapterCard = null;
      }
    }

    private void paintTransition(Graphics g) {
      if (chapterCard != null)
        chapterCard.draw(g);
    }

    /**
     * Once the stripes have covered the screen, the chapter card is loaded if it is not present
     * yet.
     */
    private boolean waitForTransition()
    {
      if (chapterCard == null) {
        loadChapter();
        return true;
      }
      return false;
    }

    /**
     * Keys in the story step: only -7 has an effect.
     */
    private void skipStoryScroll(int keyCode)
    {
      // Key code -7 skips the story scroll in the same way as finishing it: the scene advances
      // and the step is flagged as done.
      if (keyCode == -7) {
        storyScroller = null;
        sceneProgress++;
        sceneStepDone = true;
      }
    }

    /**
     * Once the stripes have covered the screen, the story scroller is loaded if it is not present
     * yet.
     */
    private boolean waitForStoryScroll() {
      if (storyScroller == null) {
        loadDialog();
        return true;
      }
      return false;
    }

    private void paintStoryScroll(Graphics g) {
      if (storyScroller != null)
      {
        storyScroller.paintScroll(g);
      }
    }

    private boolean applySceneDelta()
    {
      // Row layout: field 1 side, 2 slot, 3 stat column n, 4 operation, 5 value. Example:
      // operation 2 on column 10 with value 2 and column 24 at 50 sets both columns to 100.
      switch (actionQueue[(actionCount - 1)][4])
      {
      case 0:
        if ((actionQueue[(actionCount - 1)][3] != 8) && (actionQueue[(actionCount - 1)][3] != 9))
        {
          units[actionQueue[(actionCount - 1)][1]].stats[actionQueue[(actionCount - 1)][2]][actionQueue[(actionCount - 1)][3]] = actionQueue[(actionCount - 1)][5];
        }

        // Column n + 14 holds the counterpart of column n; cases 0 and 2 change only it for
        // columns 8 and 9, and case 1 only column n. Case 2 multiplies that counterpart by the
        // argument, and case 3 copies it back into column n.
        units[actionQueue[(actionCount - 1)][1]].stats[actionQueue[(actionCount - 1)][2]][(actionQueue[(actionCount - 1)][3] + 14)] = actionQueue[(actionCount - 1)][5];

        break;
      case 1:
        units[actionQueue[(actionCount - 1)][1]].stats[actionQueue[(actionCount - 1)][2]][actionQueue[(actionCount - 1)][3]] = actionQueue[(actionCount - 1)][5];

        if ((actionQueue[(actionCount - 1)][3] == 8) || (actionQueue[(actionCount - 1)][3] == 9))
        {
          return true;
        }
        units[actionQueue[(actionCount - 1)][1]].stats[actionQueue[(actionCount - 1)][2]][(actionQueue[(actionCount - 1)][3] + 14)] = actionQueue[(actionCount - 1)][5];

        break;
      case 2:
        if ((actionQueue[(actionCount - 1)][3] != 8) && (actionQueue[(actionCount - 1)][3] != 9))
        {
          units[actionQueue[(actionCount - 1)][1]].stats[actionQueue[(actionCount - 1)][2]][actionQueue[(actionCount - 1)][3]] = units[actionQueue[(actionCount - 1)][1]].stats[actionQueue[(actionCount - 1)][2]][(actionQueue[(actionCount - 1)][3] + 14)] * actionQueue[(actionCount - 1)][5];
        }

        units[actionQueue[(actionCount - 1)][1]].stats[actionQueue[(actionCount - 1)][2]][(actionQueue[(actionCount - 1)][3] + 14)] = units[actionQueue[(actionCount - 1)][1]].stats[actionQueue[(actionCount - 1)][2]][(actionQueue[(actionCount - 1)][3] + 14)] * actionQueue[(actionCount - 1)][5];

        break;
      case 3:
        units[actionQueue[(actionCount - 1)][1]].stats[actionQueue[(actionCount - 1)][2]][actionQueue[(actionCount - 1)][3]] = units[actionQueue[(actionCount - 1)][1]].stats[actionQueue[(actionCount - 1)][2]][(actionQueue[(actionCount - 1)][3] + 14)];

        break;
      default:
        return true;
      }

      return true;
    }

    private void markTriggerDone()
    {
      // Field 1 names the list (0 events, 1 win, 2 loss), and field 2 is a row to mark as fired,
      // or -1 to drop the whole list.
      switch (actionQueue[(actionCount - 1)][1]) {
      case 0:
        if (actionQueue[(actionCount - 1)][2] == -1)
          eventTriggers = null;
        else {
          eventFired[actionQueue[(actionCount - 1)][2]] = true;
        }
        break;
      case 1:
        if (actionQueue[(actionCount - 1)][2] == -1)
          winTriggers = null;
        else {
          winFired[actionQueue[(actionCount - 1)][2]] = true;
        }
        break;
      case 2:
        if (actionQueue[(actionCount - 1)][2] == -1)
          loseTriggers = null;
        else
          loseFired[actionQueue[(actionCount - 1)][2]] = true;
      }
    }

    private void loadSceneFrames()
    {
      // Each update row names a side and slot in fields 0 and 1, followed by groups of 16 values
      // written to stat columns 15, 33 to 35, 30, 36 to 38, 32, 31 and 39 to 44.
      battleData.loadFrameUpdates(actionQueue[(actionCount - 1)][1]);

      unitUpdates = battleData.unitUpdates;

      for (int i = 0; i < unitUpdates.length; i++) {
        int j = 2;
        while (j < unitUpdates[i].length) {
          units[unitUpdates[i][0]].stats[unitUpdates[i][1]][15] = unitUpdates[i][(j++)];

          units[unitUpdates[i][0]].stats[unitUpdates[i][1]][33] = unitUpdates[i][(j++)];
          units[unitUpdates[i][0]].stats[unitUpdates[i][1]][34] = unitUpdates[i][(j++)];
          units[unitUpdates[i][0]].stats[unitUpdates[i][1]][35] = unitUpdates[i][(j++)];

          units[unitUpdates[i][0]].stats[unitUpdates[i][1]][30] = unitUpdates[i][(j++)];

          units[unitUpdates[i][0]].stats[unitUpdates[i][1]][36] = unitUpdates[i][(j++)];
          units[unitUpdates[i][0]].stats[unitUpdates[i][1]][37] = unitUpdates[i][(j++)];
          units[unitUpdates[i][0]].stats[unitUpdates[i][1]][38] = unitUpdates[i][(j++)];

          units[unitUpdates[i][0]].stats[unitUpdates[i][1]][32] = unitUpdates[i][(j++)];

          units[unitUpdates[i][0]].stats[unitUpdates[i][1]][31] = unitUpdates[i][(j++)];

          units[unitUpdates[i][0]].stats[unitUpdates[i][1]][39] = unitUpdates[i][(j++)];
          units[unitUpdates[i][0]].stats[unitUpdates[i][1]][40] = unitUpdates[i][(j++)];
          units[unitUpdates[i][0]].stats[unitUpdates[i][1]][41] = unitUpdates[i][(j++)];
          units[unitUpdates[i][0]].stats[unitUpdates[i][1]][42] = unitUpdates[i][(j++)];
          units[unitUpdates[i][0]].stats[unitUpdates[i][1]][43] = unitUpdates[i][(j++)];
          units[unitUpdates[i][0]].stats[unitUpdates[i][1]][44] = unitUpdates[i][(j++)];
        }
      }

      battleData.unitUpdates = null;
      unitUpdates = null;
    }

    /**
     * Loads the win or loss banner once and reveals it two rows per frame around the screen
     * centre. A 40-pixel banner takes 20 frames, after which actionPending lets a key end the
     * step.
     */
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

        clipX = (Screen.width / 2 - bannerImage.getWidth() / 2);
        clipWidth = bannerImage.getWidth();
        clipY = (Screen.height / 2);
        clipHeight = 0;
      }

      // reveal the banner two rows per frame
      if (clipHeight < bannerImage.getHeight()) {
        actionPending = false;
        clipHeight += 2;
        clipY -= 1;
      }
      else {
        actionPending = true;
      }
      return false;
    }

    /**
     * Removes the units of the side in field 1 whose slots are listed from index 3, playing the
     * five vanish frames (one every 2 frames) for each unit before clearing its slot and cell.
     */
    private boolean removeUnits() {
      if (appearImages == null) {
        appearImages = new Image[5];

        for (int i = 0; i < appearImages.length; i++) {
          try {
            appearImages[i] = ResourceLoader.instance.loadImage(new StringBuffer().append("/").append(appearImageIds[i]).append(".bin").toString());
          }
          catch (IOException e) {
            System.out.println("imgAppear error");
            e.printStackTrace();
          }
        }

        animationFrame = 0;
      }

      // Vanish frames advance every 2 frames while the view follows the unit.
      if (animationFrame < appearImages.length - 1) {
        if (isFrameReady(2)) {
          animationFrame = ((byte)(animationFrame + 1));
          // removeEntry indexes the current unit slot inside the action entry, starting at 3.
          mapView.centerView(units[actionQueue[(actionCount - 1)][1]].stats[actionQueue[(actionCount - 1)][removeEntry]][1], units[actionQueue[(actionCount - 1)][1]].stats[actionQueue[(actionCount - 1)][removeEntry]][2]);
        }

      }
      else
      {
        appearImages = null;

        units[actionQueue[(actionCount - 1)][1]].clearSlot(actionQueue[(actionCount - 1)][removeEntry]);

        mapView.setCellPacked(units[actionQueue[(actionCount - 1)][1]].stats[actionQueue[(actionCount - 1)][removeEntry]][1], units[actionQueue[(actionCount - 1)][1]].stats[actionQueue[(actionCount - 1)][removeEntry]][2], 0, 31);
        // skip entries whose unit slot is empty
        do
        {
          // removedCount counts the entries consumed, including the skipped empty slots, so the end
          // test below still reaches the total.
          removedCount = ((byte)(removedCount + 1));
          removeEntry = ((byte)(removeEntry + 1));
        }
        while ((removeEntry < actionQueue[(actionCount - 1)].length) && (units[actionQueue[(actionCount - 1)][1]].stats[actionQueue[(actionCount - 1)][removeEntry]][0] == -1));
      }

      // The step ends when the count of processed entries reaches the entry length minus the 3
      // header fields. removeEntry is reset to 3 because entries start at index 3.
      if (removedCount >= actionQueue[(actionCount - 1)].length - 3) {
        removeEntry = 3;
        removedCount = 0;
        return true;
      }

      return false;
    }

    /**
     * With visible set to true, prepares every unit of the loaded appear groups as a full stat row
     * and adds them one per animation. With false, the same animation removes the unit named in
     * fields 5 and 6.
     */
    private boolean loadAppearSprites(boolean visible)
    {
      if (appearImages == null) {
        appearImages = new Image[5];

        for (int i = 0; i < appearImages.length; i++) {
          try {
            appearImages[i] = ResourceLoader.instance.loadImage(new StringBuffer().append("/").append(appearImageIds[i]).append(".bin").toString());
          }
          catch (IOException e) {
            System.out.println("imgAppear error");
            e.printStackTrace();
          }
        }

        if (visible) {
          // Columns read from each appear entry: 0 type, 1 kind, 2 and 3 tile, 4 experience code,
          // 5 level code, 6 the value for column 7, and 7 onward the remaining stat fields.
          battleData.loadAppearGroups(actionQueue[(actionCount - 1)][1]);

          appearSides = battleData.appearSides;

          appearRows = new int[battleData.appearUnits.length][][];
          int attack;
          for (int k = 0; k < appearRows.length; k++) {
            appearRows[k] = new int[battleData.appearUnits[k].length][];
            for (int i = 0; i < appearRows[k].length; i++) {
              appearRows[k][i] = new int[47];

              int[] baseStats = spriteData.getRow(battleData.appearUnits[k][i][0]);

              appearRows[k][i][0] = battleData.appearUnits[k][i][0];

              appearRows[k][i][1] = battleData.appearUnits[k][i][2];
              appearRows[k][i][2] = battleData.appearUnits[k][i][3];

              // The stored tile is replaced by the result of findNearestFreeCell before the pixel
              // position is derived, so columns 3 and 4 always follow the adjusted tile.
              int[] tileXY = findNearestFreeCell(appearRows[k][i][1], appearRows[k][i][2]);
              appearRows[k][i][1] = tileXY[0]; appearRows[k][i][2] = tileXY[1];

              appearRows[k][i][3] = (appearRows[k][i][1] * TileMap.tileWidth);
              appearRows[k][i][4] = (appearRows[k][i][2] * TileMap.tileHeight);
              switch (battleData.appearUnits[k][i][4])
              {
              // Code -1 copies column 5 from the first savedRecords row whose column 45 matches the
              // entry's kind. If no row matches, the column stays 0.
              case -1:
                for (int j = 0; j < savedRecords.length; j++) {
                  if (battleData.appearUnits[k][i][1] == savedRecords[j][45]) {
                    appearRows[k][i][5] = savedRecords[j][5];
                    break;
                  }
                }
                break;
              default:
                appearRows[k][i][5] = battleData.appearUnits[k][i][4];
              }

              // average of column 6 over the active units of side 0 with kind 0, 1 or 2
              attack = 0;
              int counts = 1;
              for (int j = 0; j < units[0].stats.length; j++) {
                if (units[0].stats[j][0] == -1)
                  continue;
                if ((units[0].stats[j][45] != 0) && (units[0].stats[j][45] != 2) && (units[0].stats[j][45] != 1))
                {
                  continue;
                }

                attack += units[0].stats[j][6]; { counts++; }

              }

              attack /= counts;

              if (Screen.gameMode == 0) {
                attack = 80;
              }

              // negative codes are offsets from that average
              switch (battleData.appearUnits[k][i][5])
              {
              // Example: an average of 2 with code -7 gives max(2 - 3, 1) = 1, and with code -8 it
              // gives 5.
              case -7:
                appearRows[k][i][6] = (attack - 3 < 1 ? 1 : attack - 3);
                break;
              case -5:
                appearRows[k][i][6] = (attack - 2 < 1 ? 1 : attack - 2);
                break;
              case -3:
                appearRows[k][i][6] = (attack - 1 < 1 ? 1 : attack - 1);
                break;
              case -2:
                appearRows[k][i][6] = attack;
                break;
              case -4:
                appearRows[k][i][6] = (attack + 1);
                break;
              case -6:
                appearRows[k][i][6] = (attack + 2);
                break;
              case -8:
                appearRows[k][i][6] = (attack + 3);
                break;
              // Code -1 takes column 6 from the first savedRecords row whose column 45 matches the
              // entry's kind. If no row matches, column 6 stays 0.
              case -1:
                for (int j = 0; j < savedRecords.length; j++) {
                  if (battleData.appearUnits[k][i][1] == savedRecords[j][45]) {
                    appearRows[k][i][6] = savedRecords[j][6];
                    break;
                  }
                }
                break;
              default:
                appearRows[k][i][6] = battleData.appearUnits[k][i][5];
              }

              appearRows[k][i][7] = battleData.appearUnits[k][i][6];

              appearRows[k][i][8] = combat.lookupValue(baseStats[0], appearRows[k][i][6], 0);
              appearRows[k][i][9] = combat.lookupValue(baseStats[1], appearRows[k][i][6], 1);
              appearRows[k][i][10] = combat.lookupValue(baseStats[2], appearRows[k][i][6], 2);
              appearRows[k][i][11] = combat.lookupValue(baseStats[3], appearRows[k][i][6], 3);
              appearRows[k][i][12] = combat.lookupValue(baseStats[4], appearRows[k][i][6], 4);

              appearRows[k][i][13] = combat.lookupValue(baseStats[5], appearRows[k][i][6], 5);

              appearRows[k][i][14] = baseStats[6];

              appearRows[k][i][15] = battleData.appearUnits[k][i][7];

              appearRows[k][i][16] = 2;

              appearRows[k][i][17] = 0;
              appearRows[k][i][18] = 0;
              appearRows[k][i][19] = 0;
              appearRows[k][i][20] = 0;

              appearRows[k][i][21] = 0;

              // columns 22..28 keep a copy of the values in 8..14
              appearRows[k][i][22] = appearRows[k][i][8];
              appearRows[k][i][23] = appearRows[k][i][9];
              appearRows[k][i][24] = appearRows[k][i][10];
              appearRows[k][i][25] = appearRows[k][i][11];
              appearRows[k][i][26] = appearRows[k][i][12];
              appearRows[k][i][27] = appearRows[k][i][13];
              appearRows[k][i][28] = appearRows[k][i][14];

              appearRows[k][i][29] = battleData.appearUnits[k][i][7];

              appearRows[k][i][30] = battleData.appearUnits[k][i][11];
              appearRows[k][i][31] = battleData.appearUnits[k][i][16];
              appearRows[k][i][32] = battleData.appearUnits[k][i][15];
              appearRows[k][i][33] = battleData.appearUnits[k][i][8];
              appearRows[k][i][34] = battleData.appearUnits[k][i][9];
              appearRows[k][i][35] = battleData.appearUnits[k][i][10];
              appearRows[k][i][36] = battleData.appearUnits[k][i][12];
              appearRows[k][i][37] = battleData.appearUnits[k][i][13];
              appearRows[k][i][38] = battleData.appearUnits[k][i][14];

              appearRows[k][i][39] = battleData.appearUnits[k][i][17];
              appearRows[k][i][40] = battleData.appearUnits[k][i][18];
              appearRows[k][i][41] = battleData.appearUnits[k][i][19];
              appearRows[k][i][42] = battleData.appearUnits[k][i][20];
              appearRows[k][i][43] = battleData.appearUnits[k][i][21];
              appearRows[k][i][44] = battleData.appearUnits[k][i][22];

              appearRows[k][i][45] = (appearRows[k][i][46] = battleData.appearUnits[k][i][1]);
            }
          }
          battleData.appearUnits = null;

          appearIndex = 0;
          appearGroup = 0;
        }

      }

      if (animationFrame < appearImages.length - 1) {
        if (isFrameReady(2)) {
          animationFrame = ((byte)(animationFrame + 1));
          mapView.centerView(appearRows[appearGroup][appearIndex][1], appearRows[appearGroup][appearIndex][2]);
        }

      }
      else
      {
        animationFrame = 0;

        if (visible) {
          // Each call adds one prepared row to the side named by appearSides and advances
          // appearIndex. Once a group is exhausted, appearGroup moves to the next group. After the
          // last group, every temporary is cleared and true ends the step.
          int slot = units[appearSides[appearGroup]].addUnit(appearRows[appearGroup][(appearIndex++)]);
          mapView.setCellPacked(units[appearSides[appearGroup]].stats[slot][1], units[appearSides[appearGroup]].stats[slot][2], appearSides[appearGroup], slot);

          if (appearIndex >= appearRows[appearGroup].length) {
            appearGroup += 1;
            appearIndex = 0;
            if (appearGroup >= appearSides.length) {
              appearSides = null;
              appearRows = null;
              appearGroup = 0;
              appearIndex = 0;
              appearImages = null;
              return true;
            }
          }
        } else {
          // In the removal mode, the unit named by fields 5 and 6 is cleared once the animation
          // ends.
          units[actionQueue[(actionCount - 1)][5]].clearSlot(actionQueue[(actionCount - 1)][6]);
          appearImages = null;
          return true;
        }
      }
      return false;
    }

    // Runs one step of the current scripted action; returns true once the action has finished.
    private boolean runEventStep() {
        // Field 3 of the row chooses the sequence: 0 builds mode 1 (slash), 1 builds mode 2
        // (explosion), and any other value builds mode 0 (relocate).
        if (this.actionQueue[this.actionCount - 1][3] == 0) {
            if (this.actionSteps == null) {
                this.actionSteps = buildSteps(1);
                this.actionStep = 0;
            }
        } else if (this.actionQueue[this.actionCount - 1][3] == 1) {
            if (this.actionSteps == null) {
                this.actionSteps = buildSteps(2);
                this.actionStep = 0;
            }
        } else if (this.actionSteps == null) {
            this.actionSteps = buildSteps(0);
            this.actionStep = 0;
        }
        // actionStep is the cursor into actionSteps. Each case advances it only when its animation
        // is done, so one call runs at most one frame of one step.
        switch (this.actionSteps[this.actionStep]) {
            case 0:
                // Step 0 runs the removal animation, and its end finishes the action.
                if (!loadAppearSprites(false)) {
                    break;
                } else {
                    return true;
                }
            case 1:
                if (!isFrameReady(3)) {
                    break;
                } else if (this.boomImages != null) {
                    // effectFrame counts explosion frames. When it reaches boomCount, the sprites
                    // and step list are dropped so the next action rebuilds them.
                    this.effectFrame = (byte) (this.effectFrame + 1);
                    if (this.effectFrame == this.boomCount) {
                        this.effectFrame = 0;
                        this.boomImages = null;
                        this.appearImages = null;
                        this.actionSteps = null;
                        if (this.actionMode == 1) {
                            this.units[this.actionQueue[this.actionCount - 1][5]].clearSlot(this.actionQueue[this.actionCount - 1][6]);
                            this.mapView.setCellPacked(this.units[this.actionQueue[this.actionCount - 1][5]].stats[this.actionQueue[this.actionCount - 1][6]][1], this.units[this.actionQueue[this.actionCount - 1][5]].stats[this.actionQueue[this.actionCount - 1][6]][2], 0, 31);
                        }
                        return true;
                    }
                    break;
                } else {
                    this.boomImages = new Image[this.boomCount];
                    for (int i = 0; i < this.boomImages.length; i++) {
                        try {
                            this.boomImages[i] = ResourceLoader.instance.loadImage(new StringBuffer().append("/boom/").append(i).append(".bin").toString());
                        } catch (IOException e2) {
                            System.out.println("机甲爆炸图片 异常");
                            e2.printStackTrace();
                        }
                    }
                    break;
                }
            case 2:
                // Step 2 ends a relocation and drops the step list.
                this.appearImages = null;
                this.actionSteps = null;
                return true;
            case 4:
            case 5:
                // Steps 4 and 5 are the same three-frame slash. effectFrame goes 0, 1, 2, and on
                // the third ready tick it resets and the cursor moves on. This matches the three
                // slashImages frames drawn for them.
                if (isFrameReady(3)) {
                    this.effectFrame = (byte) (this.effectFrame + 1);
                    if (this.effectFrame == 3) {
                        this.actionStep++;
                        this.effectFrame = 0;
                    }
                }
                break;
            case 6:
                // Step 6 sets field 18 of the unit in fields 5 and 6 for three ready ticks, then
                // clears it.
                if (isFrameReady(3)) {
                    this.effectFrame = (byte) (this.effectFrame + 1);
                    this.units[this.actionQueue[this.actionCount - 1][5]].stats[this.actionQueue[this.actionCount - 1][6]][18] = 1;
                    if (this.effectFrame == 3) {
                        this.units[this.actionQueue[this.actionCount - 1][5]].stats[this.actionQueue[this.actionCount - 1][6]][18] = 0;
                        this.actionStep++;
                        this.effectFrame = 0;
                    }
                }
                break;
            case 7:
                // Step 7 finds the free cell nearest to the unit in fields 5 and 6, or nearest to
                // the tile given in those fields when mode 0 has field 3 at 2, and centres the
                // view on the acting unit or that tile.
                this.newPosition = findNearestFreeCell((this.actionMode == 0 && this.actionQueue[this.actionCount - 1][3] != 2) || this.actionMode == 1 ? this.units[this.actionQueue[this.actionCount - 1][5]].stats[this.actionQueue[this.actionCount - 1][6]][1] : this.actionQueue[this.actionCount - 1][5], (this.actionMode == 0 && this.actionQueue[this.actionCount - 1][3] != 2) || this.actionMode == 1 ? this.units[this.actionQueue[this.actionCount - 1][5]].stats[this.actionQueue[this.actionCount - 1][6]][2] : this.actionQueue[this.actionCount - 1][6]);
                this.mapView.centerView(this.actionQueue[this.actionCount - 1][3] == 2 ? this.actionQueue[this.actionCount - 1][5] : this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][1], this.actionQueue[this.actionCount - 1][3] == 2 ? this.actionQueue[this.actionCount - 1][6] : this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][2]);
                this.actionStep++;
                break;
            case 8:
                if (this.appearImages == null) {
                    this.appearImages = new Image[5];
                    for (int i = 0; i < this.appearImages.length; i++) {
                        try {
                            this.appearImages[i] = ResourceLoader.instance.loadImage(new StringBuffer().append("/").append(this.appearImageIds[i]).append(".bin").toString());
                        } catch (IOException e) {
                            System.out.println("imgAppear error");
                            e.printStackTrace();
                        }
                    }
                }
                // animationFrame runs over the five vanish frames and stops on the last one, index 4. Only
                // then does the unit leave its old cell.
                if (this.animationFrame < this.appearImages.length - 1) {
                    if (isFrameReady(2)) {
                        this.animationFrame++;
                        this.mapView.centerView(this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][1], this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][2]);
                    }
                    break;
                } else {
                    this.actionStep++;
                    this.animationFrame = 0;
                    this.savedSpriteId = this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][0];
                    this.units[this.actionQueue[this.actionCount - 1][1]].clearSlot(this.actionQueue[this.actionCount - 1][2]);
                    this.mapView.setCellPacked(this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][1], this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][2], 0, 31);
                    this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][1] = this.newPosition[0];
                    this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][2] = this.newPosition[1];
                    this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][3] = this.newPosition[0] * TileMap.tileHeight;
                    this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][4] = this.newPosition[1] * TileMap.tileWidth;
                    this.mapView.centerView(this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][1], this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][2]);
                    break;
                }
            case 9:
                // Step 9, reappearing: frames advance on every call rather than every ready tick.
                // The saved type is then restored and the unit is packed into its new cell.
                if (this.appearImages == null) {
                    this.appearImages = new Image[5];
                    for (int i = 0; i < this.appearImages.length; i++) {
                        try {
                            this.appearImages[i] = ResourceLoader.instance.loadImage(new StringBuffer().append("/").append(this.appearImageIds[i]).append(".bin").toString());
                        } catch (IOException e) {
                            System.out.println("imgAppear error");
                            e.printStackTrace();
                        }
                    }
                }
                if (this.animationFrame < this.appearImages.length - 1) {
                    this.animationFrame++;
                    this.mapView.centerView(this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][1], this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][2]);
                    break;
                } else {
                    this.animationFrame = 0;
                    this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][0] = this.savedSpriteId;
                    this.mapView.setCellPacked(this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][1], this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][2], this.actionQueue[this.actionCount - 1][1], this.actionQueue[this.actionCount - 1][2]);
                    this.actionStep++;
                    break;
                }
        }
        return false;
    }

    // Builds the step list of the current action for the given mode.
    private int[] buildSteps(int mode) {
        this.actionMode = mode;
        this.effectFrame = 0;
        // Mode 1 shifts the moving unit's row by field 7 and adds field 8 to the other unit's type
        // before the steps run. The last step comes from field 9.
        if (mode == 1) {
            this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][1] = this.units[this.actionQueue[this.actionCount - 1][1]].stats[this.actionQueue[this.actionCount - 1][2]][1] + this.actionQueue[this.actionCount - 1][7];
            this.units[this.actionQueue[this.actionCount - 1][5]].stats[this.actionQueue[this.actionCount - 1][6]][0] = this.units[this.actionQueue[this.actionCount - 1][5]].stats[this.actionQueue[this.actionCount - 1][6]][0] + this.actionQueue[this.actionCount - 1][8];
            this.slashStep = this.actionQueue[this.actionCount - 1][4] == 0 ? (byte) 4 : (byte) 5;
            return new int[]{7, 8, 9, this.slashStep, 6, this.actionQueue[this.actionCount - 1][9]};
        } else if (mode == 2) {
            // Mode 2 is the explosion on the cell in fields 5 and 6, which ends the action.
            return new int[]{1};
        } else {
            return new int[]{7, 8, 9, 2};
        }
    }

    /**
     * Draws the current step's sprite in map coordinates. Anchor 3 is HCENTER | VCENTER and anchor
     * 20 is TOP | LEFT in MIDP Graphics.
     */
    private void drawEffect(Graphics graphics) {
        if (this.actionSteps != null) {
            Image currentSprite = null;
            int x = 0;
            int y = 0;
            int anchor = 0;
            switch (this.actionSteps[this.actionStep]) {
                case 0:
                case 8:
                case 9:
                    // animationFrame can reach the array length only through outside changes, so this
                    // guard skips drawing rather than reading past the end.
                    if (this.appearImages == null || this.animationFrame >= this.appearImages.length) {
                        return;
                    }
                    currentSprite = this.appearImages[this.animationFrame];
                    x = this.mapView.selCol * 24 + 12;
                    y = this.mapView.selRow * 24;
                    anchor = 3;
                    break;
                case 1:
                    if (this.actionMode == 1) {
                        if (this.boomImages != null) {
                            currentSprite = this.boomImages[this.effectFrame];
                            x = this.units[this.actionQueue[this.actionCount - 1][5]].stats[this.actionQueue[this.actionCount - 1][6]][4] + 12;
                            y = this.units[this.actionQueue[this.actionCount - 1][5]].stats[this.actionQueue[this.actionCount - 1][6]][3] + 12;
                            anchor = 3;
                            break;
                        } else {
                            return;
                        }
                    } else if (this.actionMode == 2 && this.boomImages != null) {
                        currentSprite = this.boomImages[this.effectFrame];
                        x = this.actionQueue[this.actionCount - 1][6] * TileMap.tileWidth + 12;
                        y = this.actionQueue[this.actionCount - 1][5] * TileMap.tileHeight + 12;
                        anchor = 3;
                        break;
                    } else {
                        return;
                    }
                default:
                    return;
                case 4:
                case 5:
                    if (this.slashImages == null) {
                        this.slashImages = new Image[3];
                        for (int i = 0; i < this.slashImages.length; i++) {
                            try {
                                // The slash frames use three consecutive resource numbers. They
                                // load lazily on first draw and stay cached in slashImages for
                                // later actions.
                                this.slashImages[i] = ResourceLoader.instance.loadImage(new StringBuffer().append("/").append(10170000 + i + 5).append(".bin").toString());
                            } catch (IOException e) {
                                System.out.println("机甲刀光图片 异常");
                                e.printStackTrace();
                            }
                        }
                    }
                    // effectFrame resets to 0 at 3 in runEventStep, so this only skips a frame if
                    // the two get out of step.
                    if (this.effectFrame < this.slashImages.length) {
                        if (this.actionMode == 1) {
                            currentSprite = this.slashImages[this.effectFrame];
                            x = this.units[this.actionQueue[this.actionCount - 1][5]].stats[this.actionQueue[this.actionCount - 1][6]][4];
                            y = this.units[this.actionQueue[this.actionCount - 1][5]].stats[this.actionQueue[this.actionCount - 1][6]][3];
                        } else {
                            currentSprite = this.slashImages[this.effectFrame];
                            x = this.actionQueue[this.actionCount - 1][5] * TileMap.tileWidth;
                            y = this.actionQueue[this.actionCount - 1][6] * TileMap.tileHeight;
                        }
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

    /**
     * Draws the scripted dialogue box when one exists.
     */
    private void drawOverlay(Graphics graphics) {
        if (this.dialog != null) {
            this.dialog.draw(graphics, Screen.width, Screen.height);
        }
    }

    /**
     * The event list is searched first, and its first unfired row matching Screen.stateId is used.
     * The win and loss loops keep going, so the last matching row is used. The first row that
     * dispatchTrigger reports as fired returns true.
     */
    private boolean checkTriggers() {
        int[][] triggers = null;
        int index = 0;
        int type = 0;
        int i = 0;
        while (true) {
            if (i >= this.eventFired.length) {
                break;
            } else if (!this.eventFired[i] && Screen.stateId == this.eventTriggers[i][0]) {
                this.lastEvent = i;
                index = i;
                type = 0;
                triggers = this.eventTriggers;
                break;
            } else {
                i++;
            }
        }
        boolean triggered = dispatchTrigger(triggers, index, type);
        if (!triggered) {
            int[][] triggers2 = null;
            for (int j = 0; j < this.winTriggers.length; j++) {
                if (!this.winFired[j] && Screen.stateId == this.winTriggers[j][0]) {
                    this.lastWin = j;
                    index = j;
                    type = 1;
                    triggers2 = this.winTriggers;
                }
            }
            triggered = dispatchTrigger(triggers2, index, type);
        }
        if (!triggered) {
            int[][] triggers3 = null;
            for (int k = 0; k < this.loseTriggers.length; k++) {
                if (!this.loseFired[k] && Screen.stateId == this.loseTriggers[k][0]) {
                    this.lastLose = k;
                    index = k;
                    type = 2;
                    triggers3 = this.loseTriggers;
                }
            }
            return dispatchTrigger(triggers3, index, type);
        }
        return triggered;
    }

    /**
     * The condition test is chosen by Screen.stateId rather than by the row: 6 loss counts, 7 unit
     * presence, 8 attacks, 9 turn limits, 11 positions and 12 stat values. Stateid 0 never fires.
     */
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
                    if (this.turnLimitPending) {
                        // turnLimit is set once per timed trigger from its turn count, field 3.
                        // For example, on turn 4 with 3 turns, the limit is 6. turnLimitPending is then
                        // cleared so later calls keep that limit.
                        this.turnLimit = (triggers[index][3] + this.turnCount) - 1;
                        this.turnLimitPending = false;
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

    /**
     * Conditions tested at stateId 0 never fire.
     */
    private boolean checkEmpty(int[][] triggers, int index) {
        return false;
    }

    /**
     * Field 1 is the side and field 2 the loss limit. Example: with a limit of 3 for side 1, the
     * row fires during side 1's turn once 3 of its units have been destroyed.
     */
    private boolean checkCounter(int[][] triggers, int index, int listType) {
        boolean canTrigger = false;
        this.lossLimits[triggers[index][1]] = triggers[index][2];
        if (this.lossCounts[triggers[index][1]] >= this.lossLimits[triggers[index][1]] && this.currentSide == triggers[index][1]) {
            canTrigger = true;
        }
        if (canTrigger) {
            markTriggered(triggers, index, listType);
            return true;
        }
        return false;
    }

    /**
     * Field 1 is the mode and field 2 the side. Mode 0 fires when all 30 slots are empty. Mode 1
     * fires when every slot listed from index 3 is empty; a MAX_VALUE separator adds a second list
     * that must also be all empty. Mode 2 fires when any listed slot is empty.
     */
    private boolean checkGrid(int[][] triggers, int index, int listType) {
        boolean canTrigger = false;
        int skipIndex = -1;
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
                for (int i = 3; i < triggers[index].length; i++) {
                    if (triggers[index][i] == Integer.MAX_VALUE) {
                        skipIndex = i + 1;
                        canTrigger = false;
                        break;
                    } else if (triggers[index][i] == Integer.MIN_VALUE) {
                        skipIndex = i + 1;
                        break;
                    } else if (this.units[triggers[index][2]].stats[triggers[index][i]][0] != -1) {
                        canTrigger = false;
                        break;
                    } else {
                        canTrigger = true;
                    }
                }
                if (skipIndex != -1 && triggers[index][skipIndex - 1] != Integer.MIN_VALUE) {
                    for (int i = skipIndex; i < triggers[index].length; i++) {
                        if (triggers[index][i] == Integer.MAX_VALUE || triggers[index][i] == Integer.MIN_VALUE) {
                            break;
                        } else if (this.units[triggers[index][2]].stats[triggers[index][i]][0] != -1) {
                            canTrigger = false;
                            break;
                        } else {
                            canTrigger = true;
                        }
                    }
                }
                break;
            case 2:
                for (int i = 3; i < triggers[index].length && triggers[index][i] != Integer.MIN_VALUE; i++) {
                    if (this.units[triggers[index][2]].stats[triggers[index][i]][0] == -1) {
                        canTrigger = true;
                    }
                }
                break;
            case 4:
                boolean isOccupied = false;
                for (int i = 0; i < 30; i++) {
                    if (this.units[triggers[index][2]].stats[i][0] != -1) {
                        isOccupied = false;
                        int j = 3;
                        while (true) {
                            if (j >= triggers[index].length) {
                                break;
                            } else if (i != triggers[index][j]) {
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

    /**
     * Fields 1 and 2 are the acting side and slot, 3 and 4 the target side and slot (-1 matches
     * any slot), and 5 the mode: -1 target only, 0 attacker with target, 1 target with attacker, 2
     * side against side.
     */
    private boolean checkPosition(int[][] triggers, int index, int listType) {
        boolean canTrigger = false;
        switch (triggers[index][5]) {
            case -1:
                if (triggers[index][1] == this.targetSide && triggers[index][2] == this.targetUnit) {
                    canTrigger = true;
                    break;
                }
                break;
            case 0:
                if (triggers[index][1] == this.actingSide && (triggers[index][2] == -1 ? triggers[index][3] == this.targetSide && triggers[index][4] == this.targetUnit : triggers[index][2] == this.actingSlot && ((triggers[index][3] == this.targetSide && triggers[index][4] == this.targetUnit) || (triggers[index][3] == this.targetSide && triggers[index][4] == -1)))) {
                    canTrigger = true;
                }
                break;
            case 1:
                if (triggers[index][3] == this.targetSide) {
                    canTrigger = triggers[index][4] == -1 ? triggers[index][1] == this.currentSide && triggers[index][2] == this.attackerIndex : triggers[index][4] == this.targetUnit && ((triggers[index][1] == this.currentSide && triggers[index][2] == this.attackerIndex) || (triggers[index][1] == this.currentSide && triggers[index][2] == -1));
                    break;
                }
                break;
            case 2:
                if (triggers[index][1] == this.currentSide && triggers[index][3] == this.targetSide) {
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
        boolean unitsLost = false;
        // Once the turn passes
        // turnLimit, the trigger fires as a timeout. Before that, the loss check can send the
        // screen to state 7 without marking it fired.
        switch (triggers[index][1]) {
            // Within the limit, mode 1 counts as lost when any slot listed from index 4 is empty,
            // mode 2 when all of them are empty, and mode 3 when all 30 slots of the side are
            // empty.
            case 1:
                if (this.turnCount <= this.turnLimit) {
                    int i = 4;
                    while (true) {
                        if (i < triggers[index].length && triggers[index][i] != Integer.MIN_VALUE) {
                            if (this.units[triggers[index][2]].stats[triggers[index][i]][0] == -1) {
                                unitsLost = true;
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
                    int i = 4;
                    while (i < triggers[index].length && triggers[index][i] != Integer.MIN_VALUE && this.units[triggers[index][2]].stats[triggers[index][i]][0] == -1) {
                        i++;
                        unitsLost = i == triggers[index].length || triggers[index][i] == Integer.MIN_VALUE;
                    }
                    break;
                } else {
                    timeOut = true;
                    break;
                }
            case 3:
                if (this.turnCount <= this.turnLimit) {
                    for (int i = 0; i < 30 && this.units[triggers[index][2]].stats[i][0] == -1; i++) {
                        unitsLost = i == 29;
                    }
                    break;
                } else {
                    timeOut = true;
                    break;
                }
        }
        if (timeOut) {
            // turnLimitPending is set again so the next timed trigger recomputes its own limit.
            this.turnLimitPending = true;
            markTriggered(triggers, index, listType);
            return true;
        } else if (unitsLost) {
            this.turnLimitPending = true;
            Screen.nextState = 7;
            return true;
        } else {
            return false;
        }
    }

    private boolean checkPattern(int[][] triggers, int index, int listType) {
        boolean matched = false;
        // Field 1 is the mode and field 2 the side; slots follow from index 3 up to the -1
        // separator, then row and column pairs until MIN_VALUE.
        int separatorIndex = 0;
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
                        if (j >= triggers[index].length - 1 || triggers[index][j] == Integer.MIN_VALUE) {
                            break;
                        }
                        int j2 = j + 1;
                        // Case 1 needs every listed unit on every row and column pair up to the
                        // actions. Case 2 matches a row and column pair, and any listed unit on
                        // any listed pair is enough.
                        if (this.units[triggers[index][2]].stats[triggers[index][i2]][1] != triggers[index][j] || this.units[triggers[index][2]].stats[triggers[index][i2]][2] != triggers[index][j2]) {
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
            // A matched pattern hides the goal tiles before the trigger's actions load.
            this.goalTilesShown = false;
            markTriggered(triggers, index, listType);
            return true;
        }
        return false;
    }

    private boolean checkValues(int[][] triggers, int index, int listType) {
        boolean allMet = false;
        // Field 1 is the side; slots follow from index 2 up to -1, then the comparison (0 >, 1 <,
        // 2 ==, 3 !=), the threshold and the stat column. A negative threshold is a percentage of
        // the maximum in column + 14: with -30 on column 8 and a maximum of 200, the test is HP *
        // 100 > 6000, that is HP above 60.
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
                this.eventFired[index] = true;
                done = true;
                break;
            case 1:
                this.winFired[index] = true;
                done = true;
                break;
            case 2:
                this.loseFired[index] = true;
                done = true;
                break;
        }
        if (done) {
            int[] keepLabel = null;
            int idx = 0;
            // Example: a row ending in MIN_VALUE, 12, 13 gives keepLabel {12, 13}.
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
            // The action list is read from /10090000.bin using these values and the delimiters [
            // and ]. actionQueue then holds rows that stepLoading feeds into state 33.
            this.actionQueue = this.battleData.load("/10090000.bin", 0, keepLabel, "[", "]");
        }
    }

	/**
	 * Percentage text above a framed bar. The bar is loadProgress * 210 / 100 pixels wide (105 at
	 * 50%), and its grey brightens from 30 to 230 as loading goes on.
	 */
	private void drawLoading(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, Screen.width, Screen.height);
		graphics.setColor(0xFFFF00);
		graphics.drawString(loadProgress + "%", Screen.width / 2, Screen.height / 2, Graphics.HCENTER | Graphics.TOP);
		graphics.setColor(0xE0260C);
		graphics.drawRect(10, Screen.height / 2 + 18, 215, 9);
		graphics.drawRect(11, Screen.height / 2 + 17, 213, 11);
		// 进度条颜色随进度变亮
		graphics.setColor(30 + loadProgress * 2, 30 + loadProgress * 2, 30 + loadProgress * 2);
		graphics.fillRect(13, Screen.height / 2 + 20, loadProgress * 210 / 100, 6);
	}

	// 按进度分步加载，每次调用推进一步
	private void loadStep() {
		loading: switch (loadProgress) {
		// Milestone 0 collects garbage and milestone 2 stops the music before any data is
		// replaced.
		case 0:
			System.gc();
			break;
		case 2:
			stopMusic();
			break;
		case 5:
			// Milestone 5. For an attack (target 0) by the player, the computer picks the
			// defender's reaction now. Target 1 starts a new game, 2 frees the stage images and
			// reloads scripts for a saved game, 5 prepares explosion frames and scripts, 7 loads
			// data for the credits, and 9 frees images before the menu.
			switch (Screen.loadTarget) {
			case 0:
				if (sideControl[currentSide] == 1) {
					eventResult = level.chooseReaction(currentSide, attackerIndex, targetSide, targetUnit);
				}
				break;
			case 1:
				turnCount = 1;
				host.menuScreen = null;
				loadBattleData(false);
				initTurn();
				break;
			case 2:
				freeResources();
				loadScripts();
				battleMenu = null;
				gameState = null;
				break;
			case 5:
				if (boomImages == null) {
					boomImages = new Image[boomCount];
					for (int p = 0; p < boomImages.length; p++) {
						try {
							boomImages[p] = ResourceLoader.instance.loadImage("/boom/" + p + ".bin");
						} catch (IOException e) {
							System.out.println("机甲爆炸图片 异常");
							e.printStackTrace();
						}
					}
				}
				loadScripts();
				break;
			case 7:
				turnCount = 1;
				loadCreditsData();
				initCredits();
				break;
			case 9:
				freeResources();
				break;
			}
			break;
		case 15:
			// Milestone 15 loads the sprite table, plus the unit images when a stage starts
			// (target 5).
			switch (Screen.loadTarget) {
			case 2:
				Screen.timer = 30;
				loadSpriteData();
				break;
			case 5:
				loadSpriteData();
				loadTileImages();
				System.gc();
				break;
			}
			break;
		case 23:
			// Milestone 23 builds the battle for target 0. The digit mini-game uses
			// setupCodeBattle, and other weapons follow eventResult.
			switch (Screen.loadTarget) {
			case 0:
				if (input.codes[weaponId][7] == 2) {
					setupCodeBattle();
					break;
				}
				switch (eventResult[0]) {
				case -1:
					setupBattle(false);
					break;
				case 0:
					setupBattle(true);
					break;
				case 1:
					if (sideControl[currentSide] == 1) {
						defenderWeaponId = eventResult[1];
					}
					setupCounterBattle();
					break;
				case 2:
					setupEvadeBattle();
					break;
				case 3:
					units[targetSide].stats[supportSlot][20] = 0;
					setupSupportBattle();
					clearSupportCells();
					break;
				}
				break;
			case 2:
				loadTileImages();
				break;
			case 5:
				loadScripts();
				loadResources();
				loadStatTables();
				System.gc();
				break;
			case 6:
				mapView = null;
				System.gc();
				backupUnitRecords();
				break;
			case 9:
				resetGame();
				host.menuScreen = new MainMenuScreen(Screen.width, Screen.height);
				break;
			}
			break;
		case 33:
			// Milestone 33. A saved game loads its images and stat tables. Ending a stage (target
			// 6) releases the battle, raises Screen.stage and loads the next stage's tables.
			switch (Screen.loadTarget) {
			case 2:
				loadResources();
				loadStatTables();
				break;
			case 6:
				units = null;
				releaseBattle();
				Screen.stage++;
				loadNextStage();
				break;
			}
			break;
		case 47:
			// Milestone 47. A saved game reads the main record. A new stage loads the map, the
			// level logic and the hint flags, and sets up the battle state.
			switch (Screen.loadTarget) {
			case 2:
				System.gc();
				loadGame();
				break;
			case 5:
				if (mapGrid == null) {
					mapGrid = new int[4][30][47];
				}
				// The grid is allocated only when absent, as 4 layers of 30 by 47 cells. The
				// loader may hand back its own grid, so mapGrid is replaced with battleData.grid. The
				// loader's reference is then cleared so only this canvas holds the grid.
				battleData.load(Screen.stage, mapGrid, combat, spriteData, sideControl, false);
				mapGrid = battleData.grid;
				loadLevel();
				loadImages();
				createHintFlags();
				sideCount = battleData.total;
				battleData.grid = null;
				initBattleState(false);
				System.gc();
				break;
			case 6:
				turnLimit = 0;
				lossCounts = null;
				lossCounts = new int[4];
				lossLimits = null;
				lossLimits = new int[4];
				turnLimitPending = true;
				break;
			}
			break;
		case 65:
			// Milestone 65 reloads the map for a saved game and re-centres on the saved cursor.
			// For a new stage it sets up the battle state again from battleData.total.
			switch (Screen.loadTarget) {
			case 2:
				// With the last argument true, this reloads into the existing mapGrid without
				// taking battleData.grid. The view is then re-centred on the saved focus cell.
				battleData.load(Screen.stage, mapGrid, combat, spriteData, sideControl, true);
				loadLevel();
				loadImages();
				mapView.centerView(savedCursorRow, savedCursorCol);
				battleData.grid = null;
				System.gc();
				break;
			case 5:
				sideCount = battleData.total;
				battleData.grid = null;
				initBattleState(false);
				System.gc();
				break;
			}
			break;
		case 78:
			// Milestone 78 restores the saved map, units and triggers.
			switch (Screen.loadTarget) {
			case 2:
				loadMapState();
				System.gc();
				break;
			}
			break;
		case 89:
			// Milestone 89 finishes the objects each target needs: stage music for an attack, the
			// menu panel and battle engine for a save, and the units (with carried records after
			// the first stage) for a new stage.
			switch (Screen.loadTarget) {
			case 0:
				GameCanvas.musicId = host.stageMusicId;
				playMusic();
				break;
			case 2:
				initMenuPanel();
				loadIntroImages();
				initBattleState(true);
				break;
			case 5:
				initUnits();
				initMenuPanel();
				loadIntroImages();
				mapGrid = null;
				if (Screen.stage > 0) {
					restoreUnitRecords();
				}
				break;
			case 6:
				clearUnitCounts();
				currentSide = 0;
				break;
			}
			System.gc();
			break;
		case 100: {
			// Milestone 100 chooses the next state: 16 shows an animated battle, 33 runs the scene
			// queue, 14 resumes a loaded game, and 3 is the main menu. Targets 5 and 6 also mark
			// the scene step as done.
			byte nextState;
			switch (Screen.loadTarget) {
			case 0:
				nextState = 16;
				break;
			case 1:
				nextState = 33;
				break;
			case 2:
				System.gc();
				clearUnitCounts();
				countUnits();
				nextState = 14;
				break;
			case 5:
				countUnits();
				Screen.state = 33;
				sceneStepDone = true;
				break loading;
			case 6:
				Screen.state = 33;
				sceneStepDone = true;
				break loading;
			case 7:
				nextState = 33;
				break;
			case 9:
				playMusic();
				nextState = 3;
				break;
			default:
				break loading;
			}
			Screen.state = nextState;
			break;
		}
		}
		// After 100 the counter wraps to 0, so the next load starts from the beginning.
		loadProgress = loadProgress + 1 > 100 ? 0 : loadProgress + 1;
	}

	/** A new game starts without the records, hint flags and unit counts an earlier game left. */
	private void initTurn() {
		savedRecords = new int[][]{{-2}, {-2}, {-2}, {-2}, {-2}, {-2}};
		hintShown = null;
		clearUnitCounts();
	}

	/** Loads the tables and the script of the stage that follows, as a new game does. */
	private void loadCreditsData() {
		loadBattleData(false);
	}

	/** The credits scroll starts again from the top. */
	private void initCredits() {
		creditsText = null;
		creditsY = Screen.defaultState;
	}

	/**
	 * Digit mini-game overlay of state 48, drawn on a band across the middle of the screen.
	 */
	private void drawDigitCode(Graphics graphics) {
		GameState.fillArea(graphics, 0, Screen.height / 2 - 30, Screen.width, 60, 0x3CDFAA);
		if(digitImages != null) {
			// Only the first half of digitImages is treated as per-slot glyphs. State 0 draws the
			// glyph. State 1 moves the slot to 2 and counts it once in digitIndex. Any later
			// state draws images 4 onward.
			for (int p = 0;p < digitImages.length >> 1; p++) {
				if (digitsHit[p] == 0) {
					graphics.drawImage(digitImages[p], 20 + p * 30, Screen.height / 2 - 10, 20);
				} else if (digitsHit[p] == 1) {
					digitsHit[p] = 2;
					digitIndex++;
				} else {
					for (int j = 4; j < digitImages.length; j++) {
						graphics.drawImage(digitImages[j], 20 + (j - 4) * 30, Screen.height / 2 - 10, 20);
					}
				}
			}
		}
		// Ten white bars show the time limit.
		graphics.setColor(0xFFFFFF);
		for (int p = 0; p < 10; p++) {
			graphics.fillRect(8 + p * 17, Screen.height / 2 + 10, 8, 5);
		}
		graphics.setColor(0xFF0000);
		// codeTicks red marks overlay the ten white slots, each 17 pixels apart.
		for (int p = 0; p < codeTicks; p++) {
			graphics.fillRect(9 + p * 17, Screen.height / 2 + 9, 8, 5);
		}
	}

	/**
	 * Draws the map, then the world-space overlays and units with the graphics translated to the
	 * view, and finally the screen-space panels, so that the panels end up on top.
	 */
	private void renderScene(Graphics graphics) {
		mapView.paintMap(graphics);
		graphics.setColor(0);
		graphics.fillRect(0, Screen.height - 2,Screen.width,3);
		// Tiles are 24 pixels here. With viewCol 5 and offsetX 0, the translation moves x by -120,
		// so a unit at pixel x 120 is drawn at screen x 0.
		graphics.translate(-mapView.viewCol * 24 + mapView.offsetX, -mapView.viewRow * 24
				+ mapView.offsetY);
		if(Screen.state != 33){
			switch (Screen.state) {
			case 31:
				drawPaths(graphics);
				drawMarker(graphics,mapView.selRow,mapView.selCol);
				break;
			case 32:
				drawYellowCells(graphics);//变黄色
				break;
			case 49:
				if(!healPlaying){
					drawYellowCells(graphics);//变黄色
				}
				break;
			case 21:
				if(sideControl[currentSide] == 2) {
					drawYellowCells(graphics);//变黄色
				}
				break;
			}
		}
		if (goalTilesShown) {
			drawBgTiles(graphics);
		}

		// Only present sides draw their units.
		for (int i = 0; i < units.length; i++) {
			if (sidePresent[i] == 1) {
				units[i].render(graphics, i);
			}
		}

		if (Screen.state == 33) {
			switch (Screen.subState) {
			case 3:case 17:
				paintAppearFrame(graphics);
				break;
			case 5:
				drawEffect(graphics);
				break;
			}
		} else {
			switch (Screen.state) {
			case 17:
				battleEngine.draw(graphics);
				break;
			case 37:
				levelUpShown = units[levelUpSide].showMiss(graphics, levelUpSlot);
				break;
			case 45:
				drawExplosion(graphics);
				break;
			case 36:
				// The healed amount is drawn until it reports completion. If healingDestroyed was set,
				// the unit's slot is kept for the explosion and the state switches to 45.
				if(!healingShown)
					healingShown = drawHealing(graphics,healingSlot,mapView.entryTable[healingEntry][6]);
				if(healingShown && healingDestroyed){
					healingDestroyed = false;
					destroyedSide = currentSide;
					destroyedSlot = healingSlot;
					Screen.state = 45;
				}
				break;
			case 49:
				drawHealEffect(graphics);
				break;
			}
		}
		// Resets the translation to the screen origin, shifted down by one pixel.
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY() + 1);
		if (Screen.state == 33) {
			switch (Screen.subState) {
			case 2:
				mapView.paintCursorSprite(graphics, Screen.subState);
				drawOverlay(graphics);
				break;
			case 7:
				paintBanner(graphics);
				break;
			case 15:
				paintBanner(graphics);
				break;
			case 11:
				drawInfoPanel(graphics);
				break;
			}
		} else {
			mapView.paintCursorSprite(graphics, Screen.state);
			switch (Screen.state) {
			case 18:
				drawTurnInfo(graphics);
				break;
			case 34:
				drawHeader(graphics, commandMenuX, commandMenuY, (commandIds[1] == -1) ? false : true);
				drawDialog(graphics);
				break;
			case 13:
				drawInfoPanel(graphics);
				break;
			case 15:
				drawLeftButton(graphics);
				break;
			case 21:
				drawHeader(graphics, commandMenuX, commandMenuY, (commandIds[1] == -1) ? false : true);
				if(sideControl[currentSide] == 1) {
					mapView.paintCursorSprite(graphics,14);
				} else {
					mapView.paintCursorSprite(graphics,32);
				}
				break;
			case 27:
				drawHelpPanel(graphics);
				break;
			case 28:
				drawMenuPanel(graphics);
				break;
			case 29:
				drawAboutPanel(graphics);
				break;
			case 22:
				drawEndTurnMenu(graphics);
				break;
			case 23:
				drawPopupPanel(graphics);
				break;
			case 30:
				drawButtons(graphics,true,true,false);
				break;
			case 31:
				drawButtons(graphics,true,true,false);
				break;
			case 32:
				if(sideControl[currentSide] == 1) {
					drawButtons(graphics,true,true,false);
				}else {
					drawButtons(graphics,true,false,false);
				}
				break;
			case 40:
				paintSaveState(graphics);
				break;
			case 46:
				GameState.fillArea(graphics,0,Screen.height/2 - 20,Screen.width,40,0x333333);
				graphics.setColor(0xFFFFFF);
				graphics.drawString("没有存档",Screen.width / 2,Screen.height / 2 - 5,Graphics.HCENTER | Graphics.TOP);
			case 49:
				if(healPlaying)
					break;
				mapView.paintCursorSprite(graphics,32);
				drawButtons(graphics,true,true,false);
				break;
			case 48:
				drawDigitCode(graphics);
				break;
			case 50:
				drawWaitMessage(graphics);
				break;
			case 51:
				drawRoomFull(graphics);
				break;
			}
		}
		// In state 14 the bottom button image is drawn as well.
		if (Screen.state == 14) {
			drawButtons(graphics, false, false, true);
		}
		// The bottom bar is hidden during dialogue, hints and state 12.
		if (Screen.subState != 2 && Screen.state != 34 && Screen.state != 12) {
			drawBottomBar(graphics);
		}

		if(Screen.state == 32)
			drawDurability(graphics);
	}

	private void drawDurability(Graphics graphics) {
		graphics.setClip(0,Screen.height - 24,115,24);
		GameState.fillArea(graphics,0,Screen.height - 24,115,24,0);
		graphics.setColor(0xffffff);
		// groupIndex is 1-based here. targetOffset and targetOffset+1 index consecutive team and slot
		// entries of the selected target row, and stat 8 is shown as durability.
		graphics.drawString("耐久 "+(units[enemyTargets[groupIndex-1][targetOffset]].stats[enemyTargets[groupIndex-1][targetOffset+1]][8]),50,Screen.height - 20,Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Notice band shown in state 50 while the pause menu is being built.
	 */
	private static void drawWaitMessage(Graphics graphics) {
		GameState.fillArea(graphics, 0, Screen.height / 2 - 13, Screen.width, 26, 0x3D0A00);
		graphics.setColor(0xFFFFFF);
		graphics.drawString("请稍等", Screen.width / 2, Screen.height / 2 - 10, Graphics.HCENTER | Graphics.TOP);
	}

	private void drawHealEffect(Graphics graphics) {
		// While the heal is being prepared, only the image for healImageFrame (0..2) is drawn,
		// centred on the selected cell. The three images load on first use.
		if(healPlaying) {
			if(healImages == null) {
				healImages = new Image[3];
				try {
					healImages[0] = ResourceLoader.instance.loadImage("/10170026.bin");
					healImages[1] = ResourceLoader.instance.loadImage("/10170025.bin");
					healImages[2] = ResourceLoader.instance.loadImage("/10170024.bin");
				}catch (IOException e) {
					e.printStackTrace();
				}
			}
			graphics.drawImage(healImages[healImageFrame],mapView.selCol * 24 + 12,mapView.selRow * 24 + 12,Graphics.VCENTER|Graphics.HCENTER);
			return;
		}
		
		// Once the number has been shown, the healer earns healAmount / 50 experience (120
		// restored gives 2) and play returns to state 14.
		if(healApplied) {
			if(units[healedSide].showDamage(graphics,healedSlot,healAmount,false)) {
				healApplied = false;
				healChosen = false;
				attackResult[0] = healAmount/50;
				units[currentSide].stats[attackerIndex][9] += 10 * (input.codes[groupIndex -1][10]);
				gainExperience();
				Screen.state = 14;
			}
		}
	}

	/**
	 * Status bar from the map, then the bar image 25 pixels above the bottom, anchored TOP | LEFT.
	 */
	private void drawBottomBar(Graphics graphics) {
		mapView.paintStatusBar(graphics);
		graphics.drawImage(startBarImage, 0, Screen.height - 25, 20);
	}
	
	private void drawExplosion(Graphics graphics) {
		if(boomImages == null) {
			boomImages = new Image[boomCount];
			for(int p = 0;p< boomImages.length;p++) {
				try {
					boomImages[p] = ResourceLoader.instance.loadImage("/boom/" + p + ".bin");
				} catch (IOException e) {
					System.out.println("机甲爆炸图片 异常");
					e.printStackTrace();
				}
			}
			animationFrame = 0;
		}
		// animationFrame is reset only when the frames are first loaded, so it must stay below boomCount
		// between loads.
		graphics.drawImage(boomImages[animationFrame],units[destroyedSide].stats[destroyedSlot][4] + 10,units[destroyedSide].stats[destroyedSlot][3],Graphics.HCENTER|Graphics.TOP);
	}

	/**
	 * Draws the help dialog of state 34.
	 */
	private void drawDialog(Graphics graphics) {
		dialog.draw(graphics,Screen.width,Screen.height);
	}

	private void drawPaths(Graphics graphics) {
		// 绘制可选点
		if (reachableCells != null) {
			graphics.setColor(0x00ff00);
			for (int p = 0; p < reachableCells.length; p++) {
				graphics.fillRect(reachableCells[p][1] * 24 + 1, reachableCells[p][0] * 24 + 1, 22, 22);
			}
		}
		// 绘制移动路径
		graphics.setColor(0xffff00);
		if (movePath != null) {
			// Each step between two path cells is drawn as an 8-pixel bar from the centre of one
			// tile to the centre of the other. A step down from row 2, column 3 to row 3 fills x
			// 80, y 64, 8 by 24.
			for (int p = 0; p < movePath.length - 1; p++) {
				if(movePath[p][0] > movePath[p + 1][0]) {
					graphics.fillRect(movePath[p+1][1] * 24 + 8, movePath[p+1][0] * 24 + 8 , 8, 24);
				} else if (movePath[p][0] < movePath[p + 1][0]) {
					graphics.fillRect(movePath[p][1] * 24 + 8, movePath[p][0] * 24 + 16, 8, 24);
				} 
				if (movePath[p][1] > movePath[p + 1][1]) {
					graphics.fillRect(movePath[p+1][1] * 24 + 8, movePath[p+1][0] * 24 + 8, 24, 8);
				} else if (movePath[p][1] < movePath[p + 1][1]) {
					graphics.fillRect(movePath[p][1] * 24 + 16, movePath[p][0] * 24 + 8, 24, 8);
				}			
			}
		}
	}

	/**
	 * The flag appears only on cells that computeRange marked as reached.
	 */
	private void drawMarker(Graphics graphics, int row, int col) {
		// 绘制标记点
		if (mapView.walkable != null && mapView.walkable[row][col]) {
			graphics.drawImage(flagImage, col * 24, row * 24,
					Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Cells are [row, column], each filled 22 by 22 inside its 24-pixel tile.
	 */
	private void drawYellowCells(Graphics graphics) {
		if(weaponCells == null)
			return;
		graphics.setColor(0xffff00);
		for (int p = 0; p < weaponCells.length; p++) {
			graphics.fillRect(weaponCells[p][1] * 24 + 1, weaponCells[p][0] * 24 + 1, 22, 22);
		}
	}

	/**
	 * About panel; panels are drawn only while gameState exists.
	 */
	private void drawAboutPanel(Graphics graphics) {
		if(gameState != null) {
			gameState.drawPanel(graphics,23,"about",true);
			gameState.redraw = true;
			drawButtons(graphics,false,true,false);
		}
	}
	/**
	 * Help page for the current gameState.menuIndex.
	 */
	private void drawHelpPanel(Graphics graphics) {
		if(gameState != null) {
			gameState.drawPanel(graphics,22,"help" + gameState.menuIndex,true);
			gameState.redraw = true;
			drawButtons(graphics,false,true,false);
		}
	}

	/**
	 * Settings panel.
	 */
	private void drawMenuPanel(Graphics graphics) {
		if(gameState != null){
			gameState.drawSettings(graphics);
			gameState.redraw = true;
			drawButtons(graphics,true,true,false);
		}
	}

	/**
	 * Pause menu with both soft keys.
	 */
	private void drawPopupPanel(Graphics graphics) {
		drawButtons(graphics,true,true,false);
		battleMenu.paint(graphics);
	}

	/**
	 * Soft-key images 25 pixels above the bottom, anchored LEFT | BOTTOM on the left and RIGHT |
	 * BOTTOM on the right.
	 */
	private void drawButtons(Graphics graphics,boolean showLeft,boolean showRight,boolean showBottom) {
		int y = Screen.height -25;
		if(showLeft)
			graphics.drawImage(leftButtonImage, 2, y, Graphics.LEFT|Graphics.BOTTOM);
		if(showRight)
			graphics.drawImage(rightButtonImage, Screen.width - 2, y, Graphics.RIGHT|Graphics.BOTTOM);
		if(showBottom)
			graphics.drawImage(bottomButtonImage, 0 , Screen.height - 24, Graphics.LEFT|Graphics.BOTTOM);
	}

	/**
	 * Back key only.
	 */
	private void drawLeftButton(Graphics graphics) {
		drawButtons(graphics,true,false,false);
	}

	private void drawEndTurnMenu(Graphics graphics) {
		GameState.fillArea(graphics,0,0,100,55,0x111111);
		graphics.setColor(0x40C7D7);
		// The highlight moves 22 pixels per menu row, so turnMenuRow 0 and 1 line up with the two
		// labels at y 6 and 28.
		graphics.fillRect(5,turnMenuRow*22 + 4,90,24);
		setClampedColor(graphics,0xFFFFFF);
		graphics.drawString("结束回合",50,6,Graphics.HCENTER | Graphics.TOP);
		graphics.drawString("过关条件",50,28,Graphics.HCENTER | Graphics.TOP);
		drawButtons(graphics,true,true,false);
	}

	/**
	 * Win and loss texts must each contain a full-width colon. The part before the colon is the
	 * heading (red for the win, green for the loss), and the part after it is the body.
	 */
	private void drawInfoPanel(Graphics graphics) {
		GameState.fillArea(graphics, 0, Screen.height  / 2 - 60, Screen.width, 60, 0x242A45);
		GameState.fillArea(graphics, 0, Screen.height  / 2 - 2, Screen.width, 60, 0x242A45);

		int index = winText.indexOf("：");
		String part1 = winText.substring(0, index);
		String part2 = winText.substring(index + 1, winText.length());
		graphics.setColor(0xff0000);
		graphics.drawString(part1, Screen.width / 2, Screen.height / 2 - 30,Graphics.HCENTER | Graphics.BOTTOM);
		setClampedColor(graphics, 0xFFFFFF);
		graphics.drawString(part2, Screen.width / 2, Screen.height / 2 - 10,Graphics.HCENTER | Graphics.BOTTOM);

		index = loseText.indexOf("：");
		part1 = loseText.substring(0, index);
		part2 = loseText.substring(index + 1, loseText.length());
		graphics.drawString(part2, Screen.width / 2, Screen.height / 2 + 45,Graphics.HCENTER | Graphics.BOTTOM);
		graphics.setColor(0x00ff00);
		graphics.drawString(part1, Screen.width / 2, Screen.height / 2 + 25,Graphics.HCENTER | Graphics.BOTTOM);

		drawButtons(graphics,true,false,false);
	}

	private void drawTurnInfo(Graphics graphics) {
		// 回合信息
		if (sidePresent[currentSide] == 1) {
			GameState.fillArea(graphics, 0, Screen.height / 2 - 25, Screen.width, 50, sideColors[currentSide]);
			graphics.setColor(fadeColor);
			graphics.drawString("第 " + turnCount + " 回合", Screen.width / 2, Screen.height / 2,33);
			// A sideControl value of 1 marks the player side, and any other value the computer side.
			// The same test picks the cursor sprite and button layout elsewhere.
			graphics.drawString(((sideControl[currentSide] == 1) ? "玩家行动" : "电脑行动"), Screen.width / 2, Screen.height / 2 + 18,33);
		}
	}

    private void drawHeader(Graphics graphics, int x, int y, boolean highlight) {
        GameState.fillArea(graphics, x, y, 130, 30, 4000256);
        if (highlight) {
            graphics.setColor(16777215);
            drawHatch(graphics, x + 15, y + 8, 9, 3);
            drawHatch(graphics, x + 75, y + 8, 9, 4);
        }
        // commandIndex picks the queued action whose label is drawn; commandIds must be filled
        // with valid label indexes before the header is painted.
        drawShadowText(graphics, commandLabels[commandIds[commandIndex]], x + 45, y + 5, 255, 16777215);
        // The right key is hidden when a computer side's menu is more than the view-only info
        // menu.
        boolean showSecond = !(sideControl[currentSide] != 1 && commandIds[0] != 0);
        drawButtons(graphics, true, showSecond, false);
    }

    /**
     * Unit info panel of state 19.
     */
    private void paintUnitInfo(Graphics graphics) {
        menuPanel.draw(graphics);
    }

    /**
     * Weapon list of state 43.
     */
    private void paintWeaponList(Graphics graphics) {
        menuPanel.draw(graphics);
    }

    /**
     * Move animation of state 44, drawn as the map.
     */
    private void paintInfo(Graphics graphics) {
        renderScene(graphics);
    }

    /**
     * Animated battle of state 16, drawn at offset 32, 50 over a filled background.
     */
    private void paintBackdrop(Graphics graphics) {
        graphics.fillRect(0, 0, Screen.width, Screen.height);
        graphics.translate(32, 50);
        battleScene.draw(graphics);
    }

    /**
     * With the animated battle (setting 2 at 0), state 35 clears the screen to black while
     * playTurn applies the results.
     */
    private static void paintBlackout(Graphics graphics) {
        if (GameState.soundSettings[2] == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Screen.width, Screen.height);
        }
    }

    /**
     * Appear and remove frames are centred on the cursor tile.
     */
    private void paintAppearFrame(Graphics graphics) {
        if (appearImages != null) {
            graphics.drawImage(appearImages[animationFrame], mapView.selCol * 24 + 12, mapView.selRow * 24, 3);
        }
    }

    /**
     * The clip limits the banner to the part revealed so far.
     */
    private void paintBanner(Graphics graphics) {
        if (bannerImage != null) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.drawImage(bannerImage, Screen.width / 2, Screen.height / 2, 3);
        }
    }

    /**
     * Public form of computeRange for other classes: extra1 becomes the first range factor and
     * maxCost the second, with scale 10.
     */
    public final int[][] findReachable(int startX, int startY, int extra1, int extra2, int maxCost) {
        return computeRange(startX, startY, extra1, maxCost, 10);
    }

    // Breadth-first flood fill from the start cell, bounded by move cost and distance.
    private int[][] computeRange(int startX, int startY, int rangeX, int rangeY, int scale) {
        mapView.initPathBuffer(rangeX * rangeY);
        // Size of the record pool. For rangeX 5 and rangeY 1 it is 5 * (4 + 4 * 2) + 1 = 61, and
        // the starting budget is 5 * 1 * 10 = 50.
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
        // getMoveCost; a cell is only accepted while the running total stays at or above zero,
        // so costs are expected to be negative.
        cur.count = rangeX * rangeY * scale;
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
        mapView.walkable[cur.col][cur.row] = true;
        int queued = 1;
        for (; queued < count && head < count; head++) {
            for (int dir = 0; dir < 4 && queued < count; dir++) {
                cur.col = effects[head].col;
                cur.row = effects[head].row;
                cur.count = effects[head].count;
                cur.flag = effects[head].flag;
                cur.col += dx[dir];
                cur.row += dy[dir];
                if (cur.row >= 0 && cur.row < mapView.colCount && cur.col >= 0 && cur.col < mapView.rowCount && !mapView.walkable[cur.col][cur.row]) {
                    int cellType = mapView.getCellType(cur.col, cur.row);
                    int startType = mapView.getCellType(startX, startY);
                    int cellLow = mapView.getCellLow(cur.col, cur.row);
                    if (cellLow >= 30 || mapView.getLayout(cellType, startType) == 3) {
                        short cost = mapView.getMoveCost(cur.col, cur.row);
                        cur.count += cost;
                        if (cur.count >= 0 && TileMap.manhattanDistance(startX, startY, cur.col, cur.row) <= rangeX * rangeY) {
                            TileRecord target;
                            byte kind;
                            // Cells holding an allied unit are queued with flag 2, so the search
                            // can pass through them, but they are left out of the result.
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
        // Only cells with flag 1, empty and reached, are returned. Every reached cell still has
        // its remaining budget recorded in mapView.
        int flagged = 0;
        for (int idx = 0; idx < count; idx++) {
            if (effects[idx].flag == 1) {
                flagged++;
            }
        }
        int[][] result = new int[flagged][2];
        int out = 0;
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

    /**
     * Copies the stage tables into fields and clears the loader's references. Restore mode keeps
     * the control and presence arrays that loadGame has already set.
     */
    private void loadBattleData(boolean restore) {
        actionCount = 0;
        battleData.loadStage(Screen.stage);
        if (!restore) {
            eventTriggers = battleData.eventTriggers;
            actionQueue = battleData.actionTable;
            if (eventTriggers == null) {
                // An absent choice table becomes an empty one, so eventFired always exists with
                // matching length.
                eventTriggers = new int[0][];
            }
            eventFired = new boolean[eventTriggers.length];
            battleData.eventTriggers = null;
            sideControl = battleData.sideControl;
            sidePresent = battleData.sidePresent;
        }
        fxTable = battleData.fxTable;
        sideColors = battleData.sideColors;
        sideMusic = battleData.sideMusic;
        host.stageMusicId = battleData.stageMusicId;
        cellPositions = battleData.cellPositions;
        cellOwners = battleData.cellOwners;
        cellValues = battleData.cellValues;
        buyLists = battleData.buyLists;
        battleData.fxTable = null;
        battleData.buyLists = null;
        battleData.sideColors = null;
        battleData.sideControl = null;
        battleData.sidePresent = null;
        battleData.sideMusic = null;
        battleData.cellPositions = null;
        battleData.cellOwners = null;
        battleData.cellValues = null;
    }

    /**
     * Builds the TileMap from the stage tileset plus the square and effect icon images. The
     * loader's map fields are then dropped.
     */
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
            e.printStackTrace();
        }
        byte[] mapTiles = battleData.mapTiles;
        short[][] terrainTable = battleData.terrainTable;
        byte[][] frameData = battleData.frameData;
        mapView = new TileMap(images, squares, effectIcons, Screen.width, Screen.height, battleData.mapSize[0], battleData.mapSize[1], mapTiles, terrainTable, 10, 10, 13, 10, fxTable, frameData, 0);
        battleData.mapTiles = null;
        battleData.terrainTable = null;
        battleData.mapExtra = null;
        battleData.frameData = null;
    }

    /**
     * Creates the sprite table when it is missing and fills it from the stage data.
     */
    private void loadSpriteData() {
        if (spriteData == null) {
            spriteData = new SpriteData();
        }
        battleData.loadSprites(spriteData);
    }

    /**
     * Image slots 0 to 2 use entries 0 to 2 of imageIds, each offset by 10220000; an id of 15
     * loads /10220015.bin. Failed loads leave the slot null.
     */
    private void loadTileImages() {
        spriteImages = new Image[spriteData.imageIds.length][4];
        for (int sprite = 0; sprite < spriteImages.length; sprite++) {
            for (int frame = 0; frame < spriteImages[sprite].length - 1; frame++) {
                try {
                    spriteImages[sprite][frame] = ResourceLoader.instance.loadImage(new StringBuffer("/").append(10220000 + spriteData.imageIds[sprite][frame]).append(".bin").toString());
                } catch (IOException e) {}
            }
        }
        // The last slot takes the image listed at index 4.
        for (int sprite = 0; sprite < spriteImages.length; sprite++) {
            try {
                spriteImages[sprite][3] = ResourceLoader.instance.loadImage(new StringBuffer("/").append(10220000 + spriteData.imageIds[sprite][4]).append(".bin").toString());
            } catch (IOException e) {}
        }
    }

    /**
     * Creates the script table when it is missing and fills it.
     */
    private void loadScripts() {
        if (input == null) {
            input = new ScriptData();
        }
        battleData.loadScripts(input, null);
    }

    private void loadStatTables() {
        battleData.loadStats(null, null, null, null);
        byte[] tileBytes = battleData.statBytes;
        short[] tileShorts = battleData.statShorts;
        byte[] tileBytes2 = battleData.statBytes2;
        short[] tileShorts2 = battleData.statShorts2;
        combat = new StatCalc(tileBytes, tileShorts, tileBytes2, tileShorts2);
        // expPerLevel is read before statShorts2 is cleared below, so this line must stay ahead of
        // the nulling.
        expPerLevel = battleData.statShorts2[1];
        battleData.statBytes = null;
        battleData.statShorts = null;
        battleData.statBytes2 = null;
        battleData.statShorts2 = null;
    }

    /**
     * One panel with a fixed height of 290 serves info, weapon lists and the shop.
     */
    private void initMenuPanel() {
        menuPanel = new MenuPanel(Screen.width, Screen.height, 290);
    }

    /**
     * Builds the level logic from the three layout tables.
     */
    private void loadLevel() {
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
                // Copies the preset stat rows for each unit; mapGrid must hold at least unitCount
                // entries, each with rows as long as the unit's.
                System.arraycopy(mapGrid[unitIdx][statIdx], 0, units[unitIdx].stats[statIdx], 0, units[unitIdx].stats[statIdx].length);
                // An empty slot (type -1) also gets kind -1, so the kind checks in
                // backupUnitRecords and restoreUnitRecords skip it.
                if (units[unitIdx].stats[statIdx][0] == -1) {
                    units[unitIdx].stats[statIdx][45] = -1;
                }
            }
        }
    }

    /**
     * Loads the story text named by the current row, switches to the story music and creates the
     * scroller.
     */
    private void loadDialog() {
        battleData.loadDialogText(actionQueue[actionCount - 1][1]);
        String title = battleData.dialogText;
        battleData.dialogText = null;
        GameCanvas.musicId = host.storyMusicId;
        playMusic();
        storyScroller = new CreditsScroller(title, Screen.height - 60, Screen.height - 30);
    }

    /**
     * Loads the chapter card named by the current row and switches to the chapter music.
     */
    private void loadChapter() {
        battleData.loadChapterInfo(actionQueue[actionCount - 1][1]);
        Image[] infoImages = battleData.chapterImages;
        String[] infoLabels = battleData.chapterLabels;
        int[] infoValues = battleData.chapterValues;
        chapterCard = new StageAnimation(infoImages, infoLabels, infoValues, null);
        battleData.chapterLabels = null;
        battleData.chapterValues = null;
        GameCanvas.musicId = host.chapterMusicId;
        playMusic();
    }

    /**
     * Creates the panel object only once, so repeated ticks keep its state.
     */
    private void initGameState() {
        if (gameState == null) {
            gameState = new GameState();
            gameState.init();
        }
    }

    /**
     * Plays the music of the side whose turn it is.
     */
    private void playSideMusic() {
        GameCanvas.musicId = sideMusic[currentSide];
        playMusic();
    }

    /**
     * One single-line help dialog for each command id 0 to 7. Other ids show nothing.
     */
    private void showHint(int index) {
        DialogBox box;
        switch (index) {
            case 0:
                box = new DialogBox(new Image[1], new int[]{-1},
                        new String[]{"\u67e5\u770b\u673a\u7532\u7684\u80fd\u529b\u3002 "}, 0, Screen.height - 40, true);
                break;
            case 1:
                box = new DialogBox(new Image[1], new int[]{-1},
                        new String[]{"\u7ed3\u675f\u6307\u5b9a\u673a\u7532\u672c\u56de\u5408\u7684\u884c\u52a8\u3002 "},
                        0, Screen.height - 40, true);
                break;
            case 2:
                box = new DialogBox(new Image[1], new int[]{-1},
                        new String[]{"\u4f7f\u7528\u673a\u7532\u7684\u6b66\u5668\u653b\u51fb\u522b\u4eba\u3002 "}, 0,
                        Screen.height - 40, true);
                break;
            case 3:
                box = new DialogBox(new Image[1], new int[]{-1},
                        new String[]{"\u63a7\u5236\u6211\u65b9\u673a\u7532\u7684\u79fb\u52a8\u3002 "}, 0, Screen.height - 40,
                        true);
                break;
            case 4:
                box = new DialogBox(new Image[1], new int[]{-1},
                        new String[]{"\u5168\u529b\u8eb2\u907f\u654c\u4eba\u7684\u653b\u51fb\u3002"}, 0, Screen.height - 40, true);
                break;
            case 5:
                box = new DialogBox(new Image[1], new int[]{-1},
                        new String[]{"\u654c\u4eba\u653b\u51fb\u540e\u53d1\u8d77\u53cd\u51fb\u3002"}, 0, Screen.height - 40, true);
                break;
            case 6:
                box = new DialogBox(new Image[1], new int[]{-1},
                        new String[]{"\u5bf9\u654c\u65b9\u653b\u51fb\u8fdb\u884c\u9632\u5fa1\u51cf\u5c11\u4f24\u5bb3\u3002"},
                        0, Screen.height - 40, true);
                break;
            case 7:
                box = new DialogBox(new Image[1], new int[]{-1},
                        new String[]{"\u5411\u8eab\u8fb9\u7684\u540c\u4e00\u9635\u8425\u7684\u673a\u7532\u6c42\u63f4\u3002"},
                        0, Screen.height - 40, true);
                break;
            default:
                return;
        }
        dialog = box;
    }

    private void setClampedColor(Graphics graphics, int value) {
        int color;
        // Uses fadeColor as the colour until it reaches value, then holds value as the ceiling.
        if (fadeColor < value) {
            color = fadeColor;
        } else {
            color = value;
        }
        graphics.setColor(color);
    }

    /**
     * Steps turnMenuRow through 0..limit with wrap-around: above limit it returns to 0, below 0 it
     * goes to limit.
     */
    private void stepTurnMenuRow(int limit, boolean up) {
        byte next;
        if (up) {
            turnMenuRow++;
            if (turnMenuRow <= limit) {
                return;
            }
            next = 0;
        } else {
            turnMenuRow--;
            if (turnMenuRow >= 0) {
                return;
            }
            next = (byte) limit;
        }
        turnMenuRow = next;
    }

    /**
     * Puts the highlight back on the first row.
     */
    private void resetTurnMenuRow() {
        turnMenuRow = 0;
    }

    /**
     * One flag for each of the 8 command ids.
     */
    private void createHintFlags() {
        hintShown = new boolean[8];
    }

    /**
     * Reports whether the help for this command id has already been shown.
     */
    private boolean isHintShown(int i) {
        if (hintShown[i]) {
            return true;
        }
        return false;
    }

    /**
     * Marks the help for this command id as shown.
     */
    private void markHintShown(int i) {
        hintShown[i] = true;
    }

    /**
     * Clears the command menu to all -1 and highlights the first entry.
     */
    private void resetSelection() {
        resetTurnMenuRow();
        commandIndex = 0;
        if (commandIds != null) {
            for (int i = 0; i < commandIds.length; i++) {
                commandIds[i] = -1;
            }
            return;
        }
    }

    /**
     * Marks every support entry as unused.
     */
    private void clearSupportCells() {
        for (int i = 0; i < supportCells.length; i++) {
            supportCells[i] = -1;
        }
    }

    /**
     * The roll is 0 to 99, and chances below 20 count as 20. A percent of 10 therefore passes 20
     * times in 100, and 100 always passes.
     */
    private static boolean rollChance(int percent) {
        int raw;
        int half;
        int roll = (half = (raw = new Random().nextInt()) >>> 1) % 100;
        int threshold;
        if ((threshold = percent < 20 ? 20 : percent) > roll) {
            return true;
        }
        return false;
    }

    /**
     * Used as "HP at or below damage", which decides whether a hit destroys the unit.
     */
    private static boolean isAtOrBelow(int a, int b) {
        if (a - b <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Sets up an attack that skips the hit roll: compute 42 runs, but its result is ignored, so
     * the attack always goes on to damage. The flag guard feeds damageArgs[5]. It also leaves
     * sideFlags[1] at 0 when set, or -1 when clear. With the battle animation on (setting 2 at 0)
     * the exchange is played as a BattleScene; otherwise the battle engine resolves it with mode 1.
     */
    private void setupBattle(boolean guard) {
        Image[] backgrounds = null;
        Image[] portraits = null;
        int[] attackerEvaArgs = new int[]{this.spriteData.ids[4], this.units[this.currentSide].stats[this.attackerIndex][7], 4};
        int[] attackerFactorArgs = new int[]{this.spriteData.ids[5], this.units[this.currentSide].stats[this.attackerIndex][7], 5};
        int[] defenderEvaArgs = new int[]{this.spriteData.ids[4], this.units[this.targetSide].stats[this.targetUnit][7], 4};
        int[] defenderFactorArgs = new int[]{this.spriteData.ids[5], this.units[this.targetSide].stats[this.targetUnit][7], 5};
        int attackerEva = this.combat.evaluate(attackerEvaArgs);
        int attackerFactor = this.combat.evaluate(attackerFactorArgs);
        int defenderEva = this.combat.evaluate(defenderEvaArgs);
        int defenderFactor = this.combat.evaluate(defenderFactorArgs);
        int[] hitArgs = new int[]{this.units[this.currentSide].stats[this.attackerIndex][12], attackerEva, this.input.codes[this.weaponId][12], 0, this.units[this.currentSide].stats[this.attackerIndex][13], attackerFactor, this.mapView.getEvasionBonus(this.units[this.currentSide].stats[this.attackerIndex][1], this.units[this.currentSide].stats[this.attackerIndex][2]), 0, this.units[this.targetSide].stats[this.targetUnit][12], defenderEva, 0, 0, this.units[this.targetSide].stats[this.targetUnit][13], defenderFactor, this.mapView.getEvasionBonus(this.units[this.targetSide].stats[this.targetUnit][1], this.units[this.targetSide].stats[this.targetUnit][2]), 0, 50};
        // The final hit argument is 50 here and 51 in setupEvadeBattle. That value is the only
        // difference between the two hit argument lists.
        this.combat.compute((byte)42, hitArgs);
        int[] attackerPowerArgs = new int[]{this.spriteData.ids[2], this.units[this.currentSide].stats[this.attackerIndex][7], 2};
        int attackerPower = this.combat.evaluate(attackerPowerArgs);
        int[] defenderPowerArgs = new int[]{this.spriteData.ids[3], this.units[this.targetSide].stats[this.targetUnit][7], 3};
        int defenderPower = this.combat.evaluate(defenderPowerArgs);
        // base value drawn from the stage's minimum (index 2) to its maximum (index 3)
        long baseValue = this.input.codes[this.weaponId][2] + safeTimeMillis() % (long)(this.input.codes[this.weaponId][3] - this.input.codes[this.weaponId][2] + 1);
        // Damage arguments: 0 base value, 1 attacker stat 10, 2 attacker terrain (0 here), 3
        // attacker power, 5 guard flag, 6 defender stat 11, 7 defender terrain defence, 8 defender
        // power.
        int[] damageArgs = new int[]{(int)baseValue, this.units[this.currentSide].stats[this.attackerIndex][10], 0, attackerPower, 1, guard ? 1 : 0, this.units[this.targetSide].stats[this.targetUnit][11], this.mapView.getDefenseBonus(this.units[this.targetSide].stats[this.targetUnit][1], this.units[this.targetSide].stats[this.targetUnit][2]), defenderPower, 1};
        int[] damage = this.combat.compute((byte)40, damageArgs);
        // A negative stage cost counts as 0. The cost is written to energyCosts before the branch,
        // so both the scene path and the engine path see it.
        short cost = this.input.codes[this.weaponId][10] < 0 ? 0 : this.input.codes[this.weaponId][10];
        this.energyCosts[this.currentSide] = cost;
        // With the battle animation on (setting 2 at 0) the attack is shown as an animated scene
        // and the method returns early. Otherwise battleEngine.begin applies it without a scene.
        if (GameState.soundSettings[2] == 0) {
            int[] sideFlags = new int[2];
            sideFlags[0] = -1;
            if (!guard) {
                sideFlags[1] = -1;
            }
            int[] shownDamage = new int[]{-1, damage[0]};
            int[] maxHpValues = new int[]{this.units[this.currentSide].stats[this.attackerIndex][22], this.units[this.targetSide].stats[this.targetUnit][22], 1};
            int[] maxEnValues = new int[]{this.units[this.currentSide].stats[this.attackerIndex][23], this.units[this.targetSide].stats[this.targetUnit][23], 1};
            // damageTaken[targetSide] first holds the defender's HP after the hit, floored at 0,
            // so that hpValues below can read it. Line 71 then overwrites it with the raw damage.
            // Keep these three statements in this order, or the scene shows the wrong end HP. For
            // example, HP 30 and damage 45 give 0 here, and the slot then holds 45.
            this.damageTaken[this.targetSide] = this.units[this.targetSide].stats[this.targetUnit][8] - damage[0] <= 0 ? 0 : this.units[this.targetSide].stats[this.targetUnit][8] - damage[0];
            int[][] hpValues = new int[][]{new int[]{this.units[this.currentSide].stats[this.attackerIndex][8], this.units[this.currentSide].stats[this.attackerIndex][8]}, new int[]{this.units[this.targetSide].stats[this.targetUnit][8], this.damageTaken[this.targetSide]}, new int[1], new int[2]};
            this.damageTaken[this.targetSide] = damage[0];
            int[][] mpValues = new int[][]{new int[]{this.units[this.currentSide].stats[this.attackerIndex][9], this.units[this.currentSide].stats[this.attackerIndex][9] - cost}, new int[]{this.units[this.targetSide].stats[this.targetUnit][9], this.units[this.targetSide].stats[this.targetUnit][9]}, new int[2]};
            short attackerTerrain = this.mapView.getBackgroundIds(this.units[this.currentSide].stats[this.attackerIndex][1], this.units[this.currentSide].stats[this.attackerIndex][2]);
            int attackerBackHigh = attackerTerrain / 100;
            int attackerBackLow = attackerTerrain % 100;
            short defenderTerrain = this.mapView.getBackgroundIds(this.units[this.targetSide].stats[this.targetUnit][1], this.units[this.targetSide].stats[this.targetUnit][2]);
            int defenderBackHigh = defenderTerrain / 100;
            int defenderBackLow = defenderTerrain % 100;
            try {
                backgrounds = new Image[]{ResourceLoader.instance.loadImage(new StringBuffer("/bg/").append(attackerBackLow).append(".bin").toString()),
                        ResourceLoader.instance.loadImage(new StringBuffer("/bg/").append(attackerBackHigh).append(".bin").toString()),
                        ResourceLoader.instance.loadImage(new StringBuffer("/bg/").append(defenderBackLow).append(".bin").toString()),
                        ResourceLoader.instance.loadImage(new StringBuffer("/bg/").append(defenderBackHigh).append(".bin").toString())};
            }
            catch (Exception ex) {
                System.out.println("battle png error");
            }
            int[] spriteKinds = new int[]{this.spriteData.stats[this.units[this.currentSide].stats[this.attackerIndex][0]][9], this.spriteData.stats[this.units[this.targetSide].stats[this.targetUnit][0]][9]};
            int[] effectParams = new int[]{0, this.input.codes[this.weaponId][20], this.input.codes[this.weaponId][16] == -1 ? this.input.codes[this.weaponId][21] : -1, -1, 0, -1, -1};
            int[] effectTargets = new int[]{-1, -1, 0, -1, -1};
            int[] skillEffects = new int[]{this.input.codes[this.weaponId][7] == 0 ? -1 : this.input.codes[this.weaponId][17], -1, -1};
            int[] skillSounds = new int[]{this.input.codes[this.weaponId][21], 0, 0};
            try {
                portraits = new Image[]{ResourceLoader.instance.loadImage(new StringBuffer().append(this.spriteData.facePaths[this.units[this.currentSide].stats[this.attackerIndex][46]]).toString()),
                        ResourceLoader.instance.loadImage(new StringBuffer().append(this.spriteData.facePaths[this.units[this.targetSide].stats[this.targetUnit][46]]).toString())};
            }
            catch (IOException ex) {
                ex.printStackTrace();
                System.out.println("JS - img -error");
            }
            int[] displayFlags = new int[7];
            displayFlags[3] = 1;
            displayFlags[4] = 1;
            displayFlags[5] = 1;
            String[] captions;
            // When the hit destroys the defender, the caption set changes and the experience bonus
            // is doubled through flagB.
            if (isAtOrBelow(this.units[this.targetSide].stats[this.targetUnit][8], damage[0])) {
                captions = new String[]{this.spriteData.pilotCaptions[this.units[this.currentSide].stats[this.attackerIndex][45]][4], this.input.codes[this.weaponId][23] < 0 ? null : this.input.quotes[this.input.codes[this.weaponId][23]], this.input.codes[this.weaponId][24] < 0 ? null : this.input.quotes[this.input.codes[this.weaponId][24]], this.spriteData.pilotCaptions[this.units[this.targetSide].stats[this.targetUnit][45]][1], this.spriteData.pilotCaptions[this.units[this.targetSide].stats[this.targetUnit][45]][0], this.spriteData.pilotCaptions[this.units[this.targetSide].stats[this.targetUnit][45]][4], this.spriteData.pilotCaptions[this.units[this.currentSide].stats[this.attackerIndex][45]][0]};
                this.attackResult = this.calcStatBonus(-1, -1, this.targetSide, this.targetUnit, false, true);
            } else {
                captions = new String[]{this.spriteData.pilotCaptions[this.units[this.currentSide].stats[this.attackerIndex][45]][4], this.input.codes[this.weaponId][23] < 0 ? null : this.input.quotes[this.input.codes[this.weaponId][23]], this.input.codes[this.weaponId][24] < 0 ? null : this.input.quotes[this.input.codes[this.weaponId][24]], this.spriteData.pilotCaptions[this.units[this.targetSide].stats[this.targetUnit][45]][1], this.spriteData.pilotCaptions[this.units[this.targetSide].stats[this.targetUnit][45]][0], this.spriteData.pilotCaptions[this.units[this.targetSide].stats[this.targetUnit][45]][4], this.spriteData.pilotCaptions[this.units[this.currentSide].stats[this.attackerIndex][45]][1]};
                this.attackResult = this.calcStatBonus(-1, -1, this.targetSide, this.targetUnit, false, false);
            }
            int[] sceneModes = new int[]{1, 1};
            this.battleScene = new BattleScene(sideFlags, shownDamage, maxHpValues, maxEnValues, hpValues, mpValues, backgrounds, spriteKinds, effectParams, effectTargets, skillEffects, skillSounds, portraits, displayFlags, captions, 0, null, null, null, null, null, -1, null, sceneModes);
            this.battleScene.start();
            return;
        }
        // Engine mode 1 is used for attack kind 0 and mode 2 for any other kind.
        this.attackResult = this.battleEngine.begin(this.currentSide, this.attackerIndex, this.targetSide, this.targetUnit, -1, this.input.codes[this.weaponId][7] == 0 ? 1 : 2, -1, damage, this.energyCosts, 1);
        // When the attacker's sideControl entry is 2, the first two attackResult entries are zeroed
        // after the engine has run.
        if (this.sideControl[this.currentSide] == 2) {
            this.attackResult[0] = 0;
            this.attackResult[1] = 0;
        }
    }

    /**
     * Sets up an attack that first rolls the hit chance from compute 42. On a hit, it follows the
     * same steps as setupBattle, with guard fixed to false. It also adds the attacker's terrain value
     * at damageArgs[2], where setupBattle passes 0. On a miss, the cost is still charged, no
     * damage is computed, and engine mode 3 is used instead of mode 2.
     */
    private void setupEvadeBattle() {
        Image[] backgrounds = null;
        Image[] portraits = null;
        int[] attackerEvaArgs = new int[]{this.spriteData.ids[4], this.units[this.currentSide].stats[this.attackerIndex][7], 4};
        int[] attackerFactorArgs = new int[]{this.spriteData.ids[5], this.units[this.currentSide].stats[this.attackerIndex][7], 5};
        int[] defenderEvaArgs = new int[]{this.spriteData.ids[4], this.units[this.targetSide].stats[this.targetUnit][7], 4};
        int[] defenderFactorArgs = new int[]{this.spriteData.ids[5], this.units[this.targetSide].stats[this.targetUnit][7], 5};
        int attackerEva = this.combat.evaluate(attackerEvaArgs);
        int attackerFactor = this.combat.evaluate(attackerFactorArgs);
        int defenderEva = this.combat.evaluate(defenderEvaArgs);
        int defenderFactor = this.combat.evaluate(defenderFactorArgs);
        int[] hitArgs = new int[]{this.units[this.currentSide].stats[this.attackerIndex][12], attackerEva, this.input.codes[this.weaponId][12], 0, this.units[this.currentSide].stats[this.attackerIndex][13], attackerFactor, this.mapView.getEvasionBonus(this.units[this.currentSide].stats[this.attackerIndex][1], this.units[this.currentSide].stats[this.attackerIndex][2]), 0, this.units[this.targetSide].stats[this.targetUnit][12], defenderEva, 0, 0, this.units[this.targetSide].stats[this.targetUnit][13], defenderFactor, this.mapView.getEvasionBonus(this.units[this.targetSide].stats[this.targetUnit][1], this.units[this.targetSide].stats[this.targetUnit][2]), 0, 51};
        // compute 42's first value is the hit chance, and rollChance raises anything below 20 to
        // 20.
        if (rollChance(this.combat.compute((byte)42, hitArgs)[0])) {
            int[] attackerPowerArgs = new int[]{this.spriteData.ids[2], this.units[this.currentSide].stats[this.attackerIndex][7], 2};
            int attackerPower = this.combat.evaluate(attackerPowerArgs);
            int[] defenderPowerArgs = new int[]{this.spriteData.ids[3], this.units[this.targetSide].stats[this.targetUnit][7], 3};
            int defenderPower = this.combat.evaluate(defenderPowerArgs);
            // base value drawn from the stage's minimum (index 2) to its maximum (index 3)
            long baseValue = this.input.codes[this.weaponId][2] + safeTimeMillis() % (long)(this.input.codes[this.weaponId][3] - this.input.codes[this.weaponId][2] + 1);
            int[] damageArgs = new int[]{(int)baseValue, this.units[this.currentSide].stats[this.attackerIndex][10], this.mapView.getDefenseBonus(this.units[this.currentSide].stats[this.attackerIndex][1], this.units[this.currentSide].stats[this.attackerIndex][2]), attackerPower, 1, 0, this.units[this.targetSide].stats[this.targetUnit][11], this.mapView.getDefenseBonus(this.units[this.targetSide].stats[this.targetUnit][1], this.units[this.targetSide].stats[this.targetUnit][2]), defenderPower, 1};
            int[] damage = this.combat.compute((byte)40, damageArgs);
            short cost = this.input.codes[this.weaponId][10] < 0 ? 0 : this.input.codes[this.weaponId][10];
            this.energyCosts[this.currentSide] = cost;
            if (GameState.soundSettings[2] == 0) {
                int[] sideFlags = new int[]{-1, -1};
                int[] shownDamage = new int[]{-1, damage[0]};
                int[] maxHpValues = new int[]{this.units[this.currentSide].stats[this.attackerIndex][22], this.units[this.targetSide].stats[this.targetUnit][22], 1};
                int[] maxEnValues = new int[]{this.units[this.currentSide].stats[this.attackerIndex][23], this.units[this.targetSide].stats[this.targetUnit][23], 1};
                this.damageTaken[this.targetSide] = this.units[this.targetSide].stats[this.targetUnit][8] - damage[0] <= 0 ? 0 : this.units[this.targetSide].stats[this.targetUnit][8] - damage[0];
                int[][] hpValues = new int[][]{new int[]{this.units[this.currentSide].stats[this.attackerIndex][8], this.units[this.currentSide].stats[this.attackerIndex][8]}, new int[]{this.units[this.targetSide].stats[this.targetUnit][8], this.damageTaken[this.targetSide]}, new int[1], new int[2]};
                this.damageTaken[this.targetSide] = damage[0];
                int[][] mpValues = new int[][]{new int[]{this.units[this.currentSide].stats[this.attackerIndex][9], this.units[this.currentSide].stats[this.attackerIndex][9] - cost}, new int[]{this.units[this.targetSide].stats[this.targetUnit][9], this.units[this.targetSide].stats[this.targetUnit][9]}, new int[2]};
                short attackerTerrain = this.mapView.getBackgroundIds(this.units[this.currentSide].stats[this.attackerIndex][1], this.units[this.currentSide].stats[this.attackerIndex][2]);
                int attackerBackHigh = attackerTerrain / 100;
                int attackerBackLow = attackerTerrain % 100;
                short defenderTerrain = this.mapView.getBackgroundIds(this.units[this.targetSide].stats[this.targetUnit][1], this.units[this.targetSide].stats[this.targetUnit][2]);
                int defenderBackHigh = defenderTerrain / 100;
                int defenderBackLow = defenderTerrain % 100;
                try {
                    backgrounds = new Image[]{ResourceLoader.instance.loadImage(new StringBuffer("/bg/").append(attackerBackLow).append(".bin").toString()),
                            ResourceLoader.instance.loadImage(new StringBuffer("/bg/").append(attackerBackHigh).append(".bin").toString()),
                            ResourceLoader.instance.loadImage(new StringBuffer("/bg/").append(defenderBackLow).append(".bin").toString()),
                            ResourceLoader.instance.loadImage(new StringBuffer("/bg/").append(defenderBackHigh).append(".bin").toString())};
                }
                catch (Exception ex) {
                    System.out.println("battle png error");
                }
                int[] spriteKinds = new int[]{this.spriteData.stats[this.units[this.currentSide].stats[this.attackerIndex][0]][9], this.spriteData.stats[this.units[this.targetSide].stats[this.targetUnit][0]][9]};
                int[] effectParams = new int[]{0, this.input.codes[this.weaponId][20], this.input.codes[this.weaponId][17] == -1 ? this.input.codes[this.weaponId][21] : -1, -1, 0, -1, -1};
                int[] effectTargets = new int[]{-1, -1, 0, -1, -1};
                int[] skillEffects = new int[]{this.input.codes[this.weaponId][7] == 0 ? -1 : this.input.codes[this.weaponId][17], -1, -1};
                int[] skillSounds = new int[]{this.input.codes[this.weaponId][21], 0, 0};
                try {
                    portraits = new Image[]{ResourceLoader.instance.loadImage(new StringBuffer().append(this.spriteData.facePaths[this.units[this.currentSide].stats[this.attackerIndex][46]]).toString()),
                            ResourceLoader.instance.loadImage(new StringBuffer().append(this.spriteData.facePaths[this.units[this.targetSide].stats[this.targetUnit][46]]).toString())};
                }
                catch (IOException ex) {
                    System.out.println("JS - img -error");
                }
                int[] displayFlags = new int[7];
                displayFlags[3] = 1;
                displayFlags[4] = 1;
                displayFlags[5] = 1;
                String[] captions;
                if (isAtOrBelow(this.units[this.targetSide].stats[this.targetUnit][8], damage[0])) {
                    captions = new String[]{this.spriteData.pilotCaptions[this.units[this.currentSide].stats[this.attackerIndex][45]][4], this.input.codes[this.weaponId][23] < 0 ? null : this.input.quotes[this.input.codes[this.weaponId][23]], this.input.codes[this.weaponId][24] < 0 ? null : this.input.quotes[this.input.codes[this.weaponId][24]], this.spriteData.pilotCaptions[this.units[this.targetSide].stats[this.targetUnit][45]][1], this.spriteData.pilotCaptions[this.units[this.targetSide].stats[this.targetUnit][45]][0], this.spriteData.pilotCaptions[this.units[this.targetSide].stats[this.targetUnit][45]][4], this.spriteData.pilotCaptions[this.units[this.currentSide].stats[this.attackerIndex][45]][0]};
                    this.attackResult = this.calcStatBonus(-1, -1, this.targetSide, this.targetUnit, false, true);
                } else {
                    captions = new String[]{this.spriteData.pilotCaptions[this.units[this.currentSide].stats[this.attackerIndex][45]][4], this.input.codes[this.weaponId][23] < 0 ? null : this.input.quotes[this.input.codes[this.weaponId][23]], this.input.codes[this.weaponId][24] < 0 ? null : this.input.quotes[this.input.codes[this.weaponId][24]], this.spriteData.pilotCaptions[this.units[this.targetSide].stats[this.targetUnit][45]][1], this.spriteData.pilotCaptions[this.units[this.targetSide].stats[this.targetUnit][45]][0], this.spriteData.pilotCaptions[this.units[this.targetSide].stats[this.targetUnit][45]][4], this.spriteData.pilotCaptions[this.units[this.currentSide].stats[this.attackerIndex][45]][1]};
                    this.attackResult = this.calcStatBonus(-1, -1, this.targetSide, this.targetUnit, false, false);
                }
                int[] sceneModes = new int[]{1, 1};
                this.battleScene = new BattleScene(sideFlags, shownDamage, maxHpValues, maxEnValues, hpValues, mpValues, backgrounds, spriteKinds, effectParams, effectTargets, skillEffects, skillSounds, portraits, displayFlags, captions, 0, null, null, null, null, null, -1, null, sceneModes);
                this.battleScene.start();
                return;
            }
            this.attackResult = this.battleEngine.begin(this.currentSide, this.attackerIndex, this.targetSide, this.targetUnit, -1, this.input.codes[this.weaponId][7] == 0 ? 1 : 2, -1, damage, this.energyCosts, 2);
            if (this.sideControl[this.currentSide] == 2) {
                this.attackResult[0] = 0;
                this.attackResult[1] = 0;
                return;
            }
        } else {
            // On a miss, only the energy cost is stored, and the scene shows no damage for either
            // side.
            short cost = this.input.codes[this.weaponId][10] < 0 ? 0 : this.input.codes[this.weaponId][10];
            this.energyCosts[this.currentSide] = cost;
            if (GameState.soundSettings[2] == 0) {
                int[] sideFlags = new int[]{-1, 1};
                int[] shownDamage = new int[]{-1, -1};
                int[] maxHpValues = new int[]{this.units[this.currentSide].stats[this.attackerIndex][22], this.units[this.targetSide].stats[this.targetUnit][22], 1};
                int[] maxEnValues = new int[]{this.units[this.currentSide].stats[this.attackerIndex][23], this.units[this.targetSide].stats[this.targetUnit][23], 1};
                int[][] hpValues = new int[][]{new int[]{this.units[this.currentSide].stats[this.attackerIndex][8], this.units[this.currentSide].stats[this.attackerIndex][8]}, new int[]{this.units[this.targetSide].stats[this.targetUnit][8], this.units[this.targetSide].stats[this.targetUnit][8]}, new int[1], new int[2]};
                int[][] mpValues = new int[][]{new int[]{this.units[this.currentSide].stats[this.attackerIndex][9], this.units[this.currentSide].stats[this.attackerIndex][9] - cost}, new int[]{this.units[this.targetSide].stats[this.targetUnit][9], this.units[this.targetSide].stats[this.targetUnit][9]}, new int[2]};
                short attackerTerrain = this.mapView.getBackgroundIds(this.units[this.currentSide].stats[this.attackerIndex][1], this.units[this.currentSide].stats[this.attackerIndex][2]);
                int attackerBackHigh = attackerTerrain / 100;
                int attackerBackLow = attackerTerrain % 100;
                short defenderTerrain = this.mapView.getBackgroundIds(this.units[this.targetSide].stats[this.targetUnit][1], this.units[this.targetSide].stats[this.targetUnit][2]);
                int defenderBackHigh = defenderTerrain / 100;
                int defenderBackLow = defenderTerrain % 100;
                try {
                    backgrounds = new Image[]{ResourceLoader.instance.loadImage(new StringBuffer("/bg/").append(attackerBackLow).append(".bin").toString()),
                            ResourceLoader.instance.loadImage(new StringBuffer("/bg/").append(attackerBackHigh).append(".bin").toString()),
                            ResourceLoader.instance.loadImage(new StringBuffer("/bg/").append(defenderBackLow).append(".bin").toString()),
                            ResourceLoader.instance.loadImage(new StringBuffer("/bg/").append(defenderBackHigh).append(".bin").toString())};
                }
                catch (Exception ex) {
                    System.out.println("battle png error");
                }
                int[] spriteKinds = new int[]{this.spriteData.stats[this.units[this.currentSide].stats[this.attackerIndex][0]][9], this.spriteData.stats[this.units[this.targetSide].stats[this.targetUnit][0]][9]};
                int[] effectParams = new int[]{0, this.input.codes[this.weaponId][20], this.input.codes[this.weaponId][16] == -1 ? this.input.codes[this.weaponId][22] : -1, -1, 0, -1, -1};
                int[] effectTargets = new int[]{-1, -1, 0, -1, -1};
                int[] skillEffects = new int[]{this.input.codes[this.weaponId][7] == 0 ? -1 : this.input.codes[this.weaponId][17], -1, -1};
                int[] skillSounds = new int[]{this.input.codes[this.weaponId][22], 0, 0};
                try {
                    portraits = new Image[]{ResourceLoader.instance.loadImage(new StringBuffer().append(this.spriteData.facePaths[this.units[this.currentSide].stats[this.attackerIndex][46]]).toString()),
                            ResourceLoader.instance.loadImage(new StringBuffer().append(this.spriteData.facePaths[this.units[this.targetSide].stats[this.targetUnit][46]]).toString())};
                }
                catch (IOException ex) {
                    System.out.println("JS - img -error");
                }
                int[] displayFlags = new int[7];
                displayFlags[3] = 1;
                displayFlags[4] = 1;
                displayFlags[5] = 1;
                String[] captions = new String[]{this.spriteData.pilotCaptions[this.units[this.currentSide].stats[this.attackerIndex][45]][4], this.input.codes[this.weaponId][23] < 0 ? null : this.input.quotes[this.input.codes[this.weaponId][23]], this.input.codes[this.weaponId][24] < 0 ? null : this.input.quotes[this.input.codes[this.weaponId][24]], this.spriteData.pilotCaptions[this.units[this.targetSide].stats[this.targetUnit][45]][2], this.spriteData.pilotCaptions[this.units[this.targetSide].stats[this.targetUnit][45]][0], this.spriteData.pilotCaptions[this.units[this.targetSide].stats[this.targetUnit][45]][4], this.spriteData.pilotCaptions[this.units[this.currentSide].stats[this.attackerIndex][45]][1]};
                int[] sceneModes = new int[]{1, 1};
                this.battleScene = new BattleScene(sideFlags, shownDamage, maxHpValues, maxEnValues, hpValues, mpValues, backgrounds, spriteKinds, effectParams, effectTargets, skillEffects, skillSounds, portraits, displayFlags, captions, 0, null, null, null, null, null, -1, null, sceneModes);
                this.battleScene.start();
                this.attackResult = this.calcStatBonus(-1, -1, -1, -1, false, false);
                return;
            }
            int[] noDamage = new int[1];
            // A miss passes a one-element zero damage array to the engine with mode 3.
            this.attackResult = this.battleEngine.begin(this.currentSide, this.attackerIndex, this.targetSide, this.targetUnit, -1, this.input.codes[this.weaponId][7] == 0 ? 1 : 2, -1, noDamage, this.energyCosts, 3);
            if (this.sideControl[this.currentSide] == 2) {
                this.attackResult[0] = 0;
                this.attackResult[1] = 0;
            }
        }
    }

    /**
     * Builds and starts one attack between units[currentSide] (attacker, stats row attackerIndex)
     * and units[targetSide] (defender, row targetUnit). It fills energyCosts, damageTaken and
     * attackResult for both, and either shows a BattleScene or hands off to battleEngine. Stat
     * column 8 is read as HP and 9 as MP, as the HP and MP rows below show.
     */
    private void setupCounterBattle() {
        Image[] bgImages = null;
        Image[] portraitImages = null;

        // modifiers from stats 4 and 5 of attacker and defender
        int chanceA = combat.evaluate(new int[]{spriteData.ids[4], units[currentSide].stats[attackerIndex][7], 4});
        int chanceB = combat.evaluate(new int[]{spriteData.ids[5], units[currentSide].stats[attackerIndex][7], 5});
        int chanceC = combat.evaluate(new int[]{spriteData.ids[4], units[targetSide].stats[targetUnit][7], 4});
        int chanceD = combat.evaluate(new int[]{spriteData.ids[5], units[targetSide].stats[targetUnit][7], 5});

        int[] combatMods = combat.compute((byte) 42,
                new int[]{units[currentSide].stats[attackerIndex][12], chanceA, input.codes[weaponId][12],
                        0, units[currentSide].stats[attackerIndex][13], chanceB,
                        mapView.getEvasionBonus(units[currentSide].stats[attackerIndex][1],
                                units[currentSide].stats[attackerIndex][2]),
                        0, units[targetSide].stats[targetUnit][12], chanceC,
                        input.codes[defenderWeaponId][12], 0, units[targetSide].stats[targetUnit][13], chanceD,
                        mapView.getEvasionBonus(units[targetSide].stats[targetUnit][1],
                                units[targetSide].stats[targetUnit][2]),
                        0, 52});

        int melee = combat.evaluate(new int[]{spriteData.ids[2], units[currentSide].stats[attackerIndex][7], 2});
        int rangeAttacker = combat.evaluate(new int[]{spriteData.ids[3], units[targetSide].stats[targetUnit][7], 3});
        // Seed lies in [codes[weaponId][2], codes[weaponId][3]] from the clock; e.g. low 10,
        // high 16 and a time ending in 1003 gives 10 + 1003 % 7 = 13.
        int rngSeed = (int) (input.codes[weaponId][2]
                + BattleCanvas.safeTimeMillis() % (input.codes[weaponId][3] - input.codes[weaponId][2] + 1));

        int[] hitRoll = combat.compute((byte) 40,
                new int[]{rngSeed,
                        units[currentSide].stats[attackerIndex][10],
                        mapView.getDefenseBonus(units[currentSide].stats[attackerIndex][1],
                                units[currentSide].stats[attackerIndex][2]),
                        melee, 1, 0, units[targetSide].stats[targetUnit][11],
                        mapView.getDefenseBonus(units[targetSide].stats[targetUnit][1],
                                units[targetSide].stats[targetUnit][2]),
                        rangeAttacker, 1});

        short costA = input.codes[weaponId][10] < 0 ? 0 : input.codes[weaponId][10];
        short costB = input.codes[defenderWeaponId][10] < 0 ? 0 : input.codes[defenderWeaponId][10];
        energyCosts[currentSide] = costA;
        energyCosts[targetSide] = costB;

        // The defender counters only when rollChance passes with compute 42's second value.
        if (BattleCanvas.rollChance(combatMods[1])) {
            // the defender strikes back
            int counterMelee = combat.evaluate(
                    new int[]{spriteData.ids[2], units[targetSide].stats[targetUnit][7], 2});
            int counterRange = combat.evaluate(
                    new int[]{spriteData.ids[3], units[currentSide].stats[attackerIndex][7], 3});
            // Same clock-based spread as the attacker seed, but from the defender slot's range in
            // codes[defenderWeaponId][2] and [3].
            int counterSeed = (int) (input.codes[defenderWeaponId][2]
                    + BattleCanvas.safeTimeMillis() % (input.codes[defenderWeaponId][3] - input.codes[defenderWeaponId][2] + 1));
            int[] counterRoll = combat.compute((byte) 40,
                    new int[]{counterSeed,
                            units[targetSide].stats[targetUnit][10],
                            0,
                            counterMelee, 1, 0, units[currentSide].stats[attackerIndex][11],
                            mapView.getDefenseBonus(units[currentSide].stats[attackerIndex][1],
                                    units[currentSide].stats[attackerIndex][2]),
                            counterRange, 1});
            int[] strikes = new int[]{hitRoll[0], counterRoll[0]};
            // With the battle animation on (setting 2 at 0) the scene runs and this method returns;
            // otherwise the battle engine resolves the exchange directly.
            if (GameState.soundSettings[2] == 0) {
                int[] enemies = new int[]{-1, 2};
                int[] minValue = new int[]{counterRoll[0], hitRoll[0]};
                int[] allegiances = new int[]{units[currentSide].stats[attackerIndex][22],
                        units[targetSide].stats[targetUnit][22], 1};
                int[] affinities = new int[]{units[currentSide].stats[attackerIndex][23],
                        units[targetSide].stats[targetUnit][23], 1};
                damageTaken[currentSide] = units[currentSide].stats[attackerIndex][8] - counterRoll[0] <= 0 ? 0
                        : units[currentSide].stats[attackerIndex][8] - counterRoll[0];
                damageTaken[targetSide] = units[targetSide].stats[targetUnit][8] - hitRoll[0] <= 0 ? 0
                        : units[targetSide].stats[targetUnit][8] - hitRoll[0];
                int[][] hpRows = new int[][]{
                        {units[currentSide].stats[attackerIndex][8], damageTaken[currentSide], 1},
                        {units[targetSide].stats[targetUnit][8], damageTaken[targetSide]}, new int[1],
                        new int[2]};
                // From here damageTaken holds the damage each side takes, overwriting the
                // remaining HP stored above; hpRows already captured those values.
                damageTaken[currentSide] = counterRoll[0];
                damageTaken[targetSide] = hitRoll[0];
                int[][] mpRows = new int[][]{
                        {units[currentSide].stats[attackerIndex][9], units[currentSide].stats[attackerIndex][9] - costA},
                        {units[targetSide].stats[targetUnit][9], units[targetSide].stats[targetUnit][9] - costB},
                        new int[2]};
                short mapCellA = mapView.getBackgroundIds(units[currentSide].stats[attackerIndex][1],
                        units[currentSide].stats[attackerIndex][2]);
                int cellHi = mapCellA / 100, cellLo = mapCellA % 100;
                short mapCellB = mapView.getBackgroundIds(units[targetSide].stats[targetUnit][1],
                        units[targetSide].stats[targetUnit][2]);
                int cellHiB = mapCellB / 100, cellLoB = mapCellB % 100;
                try {
                    bgImages = new Image[]{ResourceLoader.instance.loadImage("/bg/" + cellLo + ".bin"),
                            ResourceLoader.instance.loadImage("/bg/" + cellHi + ".bin"),
                            ResourceLoader.instance.loadImage("/bg/" + cellLoB + ".bin"),
                            ResourceLoader.instance.loadImage("/bg/" + cellHiB + ".bin")};
                } catch (Exception e) {
                    System.out.println("battle png error");
                }
                int[] portraitIds = new int[]{spriteData.stats[units[currentSide].stats[attackerIndex][0]][9],
                        spriteData.stats[units[targetSide].stats[targetUnit][0]][9]};
                int[] bonusConfigA = new int[]{0,
                        input.codes[weaponId][20], input.codes[weaponId][16] == -1 ? input.codes[weaponId][21] : -1,
                        -1, 0, -1, -1};
                int[] bonusConfigB = new int[]{-1, -1, 0,
                        input.codes[defenderWeaponId][20],
                        input.codes[defenderWeaponId][16] == -1 ? input.codes[defenderWeaponId][21] : -1};
                int[] unitBonuses = new int[]{input.codes[weaponId][7] == 0 ? -1 : input.codes[weaponId][17],
                        input.codes[defenderWeaponId][7] == 0 ? -1 : input.codes[defenderWeaponId][17], -1};
                int[] bonusSkills = new int[]{input.codes[weaponId][21], input.codes[defenderWeaponId][21], -1};
                // Portraits are loaded by names in facePaths; on IOException portraitImages stays
                // null and the scene is built without them.
                try {
                    portraitImages = new Image[]{ResourceLoader.instance.loadImage("" + spriteData.facePaths[units[currentSide].stats[attackerIndex][46]]),
                            ResourceLoader.instance.loadImage("" + spriteData.facePaths[units[targetSide].stats[targetUnit][46]])};
                } catch (IOException e) {
                    System.out.println("JS - img -error");
                }
                int[] flags = new int[]{0, 0, 0, 1, 1, 1, 0};
                String[] names = new String[7];
                names[0] = spriteData.pilotCaptions[units[currentSide].stats[attackerIndex][45]][4];
                names[3] = spriteData.pilotCaptions[units[targetSide].stats[targetUnit][45]][1];
                names[4] = spriteData.pilotCaptions[units[targetSide].stats[targetUnit][45]][0];
                names[5] = spriteData.pilotCaptions[units[targetSide].stats[targetUnit][45]][4];
                // When the attacker's hit destroys the defender, the counter damage is zeroed. The
                // bonus flags record which side fell.
                if (BattleCanvas.isAtOrBelow(units[targetSide].stats[targetUnit][8], strikes[0])) {
                    // the defender falls to the first strike
                    damageTaken[currentSide] = 0;
                    names[6] = spriteData.pilotCaptions[units[currentSide].stats[attackerIndex][45]][0];
                    attackResult = calcStatBonus(currentSide, attackerIndex, targetSide, targetUnit, false, true);
                } else if (BattleCanvas.isAtOrBelow(units[currentSide].stats[attackerIndex][8], strikes[1])) {
                    // the attacker falls to the counterattack
                    names[6] = spriteData.pilotCaptions[units[currentSide].stats[attackerIndex][45]][0];
                    attackResult = calcStatBonus(currentSide, attackerIndex, targetSide, targetUnit, true, false);
                } else {
                    names[6] = spriteData.pilotCaptions[units[currentSide].stats[attackerIndex][45]][1];
                    attackResult = calcStatBonus(currentSide, attackerIndex, targetSide, targetUnit, false, false);
                }
                battleScene = new BattleScene(enemies, minValue, allegiances, affinities, hpRows, mpRows, bgImages, portraitIds, bonusConfigA, bonusConfigB, unitBonuses, bonusSkills, portraitImages, flags, names, 0, null, null, null, null, null, -1, null, new int[]{1, 1});
                battleScene.start();
                return;
            } else {
                attackResult = battleEngine.begin(currentSide, attackerIndex, targetSide, targetUnit, -1,
                        (input.codes[weaponId][7] == 0 ? 1 : 2),
                        (input.codes[defenderWeaponId][7] == 0 ? 1 : 2), strikes, energyCosts, 4);
                // Units whose sideControl is 2 get no bonus from the first result entry.
                if (sideControl[currentSide] == 2) {
                    attackResult[0] = 0;
                }
            }
        } else {
            // no counterattack
            int[] strikes = new int[]{hitRoll[0], 0};
            if (GameState.soundSettings[2] == 0) {
                int[] enemies = new int[]{1, 2};
                int[] minValue = new int[]{-1, hitRoll[0]};
                int[] allegiances = new int[]{units[currentSide].stats[attackerIndex][22],
                        units[targetSide].stats[targetUnit][22], 1};
                int[] affinities = new int[]{units[currentSide].stats[attackerIndex][23],
                        units[targetSide].stats[targetUnit][23], 1};
                damageTaken[targetSide] = units[targetSide].stats[targetUnit][8] - hitRoll[0] <= 0 ? 0
                        : units[targetSide].stats[targetUnit][8] - hitRoll[0];
                int[][] hpRows = new int[][]{
                        {units[currentSide].stats[attackerIndex][8], units[currentSide].stats[attackerIndex][8]},
                        {units[targetSide].stats[targetUnit][8], damageTaken[targetSide]}, new int[1],
                        new int[2]};
                damageTaken[targetSide] = hitRoll[0];
                int[][] mpRows = new int[][]{
                        {units[currentSide].stats[attackerIndex][9], units[currentSide].stats[attackerIndex][9] - costA},
                        {units[targetSide].stats[targetUnit][9], units[targetSide].stats[targetUnit][9] - costB},
                        new int[2]};
                short mapCellA = mapView.getBackgroundIds(units[currentSide].stats[attackerIndex][1],
                        units[currentSide].stats[attackerIndex][2]);
                int cellHi = mapCellA / 100, cellLo = mapCellA % 100;
                short mapCellB = mapView.getBackgroundIds(units[targetSide].stats[targetUnit][1],
                        units[targetSide].stats[targetUnit][2]);
                int cellHiB = mapCellB / 100, cellLoB = mapCellB % 100;
                try {
                    bgImages = new Image[]{ResourceLoader.instance.loadImage("/bg/" + cellLo + ".bin"),
                            ResourceLoader.instance.loadImage("/bg/" + cellHi + ".bin"),
                            ResourceLoader.instance.loadImage("/bg/" + cellLoB + ".bin"),
                            ResourceLoader.instance.loadImage("/bg/" + cellHiB + ".bin")};
                } catch (Exception e) {
                    System.out.println("battle png error");
                }
                int[] portraitIds = new int[]{spriteData.stats[units[currentSide].stats[attackerIndex][0]][9],
                        spriteData.stats[units[targetSide].stats[targetUnit][0]][9]};
                int[] bonusConfigA = new int[]{0,
                        input.codes[weaponId][20], input.codes[weaponId][16] == -1 ? input.codes[weaponId][21] : -1,
                        -1, 0, -1, -1};
                int[] bonusConfigB = new int[]{-1, -1, 0,
                        input.codes[defenderWeaponId][20],
                        input.codes[defenderWeaponId][16] == -1 ? input.codes[defenderWeaponId][22] : -1};
                int[] unitBonuses = new int[]{input.codes[weaponId][7] == 0 ? -1 : input.codes[weaponId][17],
                        input.codes[defenderWeaponId][7] == 0 ? -1 : input.codes[defenderWeaponId][17], -1};
                int[] bonusSkills = new int[]{input.codes[weaponId][21], input.codes[defenderWeaponId][22], -1};
                try {
                    portraitImages = new Image[]{ResourceLoader.instance.loadImage("" + spriteData.facePaths[units[currentSide].stats[attackerIndex][46]]),
                            ResourceLoader.instance.loadImage("" + spriteData.facePaths[units[targetSide].stats[targetUnit][46]])};
                } catch (IOException e) {
                    System.out.println("JS - img -error");
                }
                int[] flags = new int[]{0, 0, 0, 1, 1, 1, 0};
                String[] names = new String[7];
                names[0] = spriteData.pilotCaptions[units[currentSide].stats[attackerIndex][45]][4];
                names[3] = spriteData.pilotCaptions[units[targetSide].stats[targetUnit][45]][1];
                names[4] = spriteData.pilotCaptions[units[targetSide].stats[targetUnit][45]][0];
                names[5] = spriteData.pilotCaptions[units[targetSide].stats[targetUnit][45]][4];
                if (BattleCanvas.isAtOrBelow(units[targetSide].stats[targetUnit][8], hitRoll[0])) {
                    damageTaken[currentSide] = 0;
                    names[6] = spriteData.pilotCaptions[units[currentSide].stats[attackerIndex][45]][0];
                    attackResult = calcStatBonus(-1, -1, targetSide, targetUnit, false, true);
                } else {
                    names[6] = spriteData.pilotCaptions[units[currentSide].stats[attackerIndex][45]][2];
                    attackResult = calcStatBonus(-1, -1, targetSide, targetUnit, false, false);
                }
                battleScene = new BattleScene(enemies, minValue, allegiances, affinities, hpRows, mpRows, bgImages, portraitIds, bonusConfigA, bonusConfigB, unitBonuses, bonusSkills, portraitImages, flags, names, 0, null, null, null, null, null, -1, null, new int[]{1, 1});
                battleScene.start();
                return;
            } else {
                attackResult = battleEngine.begin(currentSide, attackerIndex, targetSide, targetUnit, -1,
                        (input.codes[weaponId][7] == 0 ? 1 : 2),
                        (input.codes[defenderWeaponId][7] == 0 ? 1 : 2), strikes, energyCosts, 5);
                // Both result entries are cleared for units whose sideControl is 2.
                if (sideControl[currentSide] == 2) {
                    attackResult[0] = 0;
                    attackResult[1] = 0;
                }
            }
        }
    }

	/**
	 * Builds the attack when the ally in supportSlot takes the hit for targetUnit. Stats and
	 * captions come from the ally, while terrain, background and the second HP row come from
	 * targetUnit, and the ally gets a fourth HP row. It fills energyCosts, damageTaken and
	 * attackResult, then starts a BattleScene or battleEngine mode 6.
	 */
	private void setupSupportBattle() {
		Image[] backgrounds = null;
		Image[] portraits = null;
		int attackerId = units[currentSide].stats[attackerIndex][7];
		int attackerEva = combat.evaluate(new int[]{spriteData.ids[4], attackerId, 4});
		int attackerFactor = combat.evaluate(new int[]{spriteData.ids[5], attackerId, 5});
		int defenderId = units[targetSide].stats[supportSlot][7];
		int defenderEva = combat.evaluate(new int[]{spriteData.ids[4], defenderId, 4});
		int defenderFactor = combat.evaluate(new int[]{spriteData.ids[5], defenderId, 5});
		// Opcode 42 is evaluated for its effect on combat only; its return value is discarded. The
		// terrain lookup for the defender side reads the cell of targetUnit, while the stats come
		// from supportSlot.
		combat.compute((byte) 42, new int[]{units[currentSide].stats[attackerIndex][12], attackerEva, input.codes[weaponId][12], 0, units[currentSide].stats[attackerIndex][13], attackerFactor, mapView.getEvasionBonus(units[currentSide].stats[attackerIndex][1], units[currentSide].stats[attackerIndex][2]), 0, units[targetSide].stats[supportSlot][12], defenderEva, 0, 0, units[targetSide].stats[supportSlot][13], defenderFactor, mapView.getEvasionBonus(units[targetSide].stats[targetUnit][1], units[targetSide].stats[targetUnit][2]), 0, 50});
		int attackerPower = combat.evaluate(new int[]{spriteData.ids[2], attackerId, 2});
		int defenderPower = combat.evaluate(new int[]{spriteData.ids[3], defenderId, 3});
		// Picks a value in [codes[2], codes[3]] by adding safeTimeMillis() modulo the span to the
		// lower bound.
		int baseValue = (int) (input.codes[weaponId][2] + safeTimeMillis() % (input.codes[weaponId][3] - input.codes[weaponId][2] + 1));
		int[] damage = combat.compute((byte) 40, new int[]{baseValue, units[currentSide].stats[attackerIndex][10], 0, attackerPower, 1, 0, units[targetSide].stats[supportSlot][11], mapView.getDefenseBonus(units[targetSide].stats[targetUnit][1], units[targetSide].stats[targetUnit][2]), defenderPower, 1});
		int cost = input.codes[weaponId][10];
		if (cost < 0) {
			cost = 0;
		}
		// A negative cost from the stage script is clamped to zero before it is stored. mpValues
		// subtracts this same value from the attacker's stat 9, so the bar can only go down.
		energyCosts[currentSide] = (short) cost;
		if (GameState.soundSettings[2] == 0) {
			int[] sideFlags = new int[]{-1, 3};
			int[] shownDamage = new int[]{-1, damage[0]};
			int[] maxHpValues = new int[]{units[currentSide].stats[attackerIndex][22], units[targetSide].stats[targetUnit][22], units[targetSide].stats[supportSlot][22]};
			int[] maxEnValues = new int[]{units[currentSide].stats[attackerIndex][23], units[targetSide].stats[targetUnit][23], units[targetSide].stats[supportSlot][23]};
			// damageTaken[targetSide] briefly holds the remaining value (stat 8 minus damage,
			// floored at 0) so hpValues can capture it. It is then overwritten with the raw damage
			// two lines later. The order of these two assignments matters.
			damageTaken[targetSide] = units[targetSide].stats[supportSlot][8] - damage[0] > 0 ? units[targetSide].stats[supportSlot][8] - damage[0] : 0;
			int[][] hpValues = new int[][]{{units[currentSide].stats[attackerIndex][8], units[currentSide].stats[attackerIndex][8]}, {units[targetSide].stats[targetUnit][8], units[targetSide].stats[targetUnit][8]}, {0}, {units[targetSide].stats[supportSlot][8], damageTaken[targetSide], 0}};
			damageTaken[targetSide] = damage[0];
			int[][] mpValues = new int[][]{{units[currentSide].stats[attackerIndex][9], units[currentSide].stats[attackerIndex][9] - (short) cost}, {units[targetSide].stats[targetUnit][9], units[targetSide].stats[targetUnit][9]}, {units[targetSide].stats[supportSlot][9], units[targetSide].stats[supportSlot][9]}};
			short attackerTerrain;
			int attackerBackHigh = (attackerTerrain = mapView.getBackgroundIds(units[currentSide].stats[attackerIndex][1], units[currentSide].stats[attackerIndex][2])) / 100;
			int attackerBackLow = attackerTerrain % 100;
			short defenderTerrain;
			int defenderBackHigh = (defenderTerrain = mapView.getBackgroundIds(units[targetSide].stats[targetUnit][1], units[targetSide].stats[targetUnit][2])) / 100;
			int defenderBackLow = defenderTerrain % 100;
			try {
				// A failed load only prints a message and leaves backgrounds null. BattleScene is still
				// built with a null background array.
				backgrounds = new Image[]{ResourceLoader.instance.loadImage(new StringBuffer("/bg/").append(attackerBackLow).append(".bin").toString()), ResourceLoader.instance.loadImage(new StringBuffer("/bg/").append(attackerBackHigh).append(".bin").toString()), ResourceLoader.instance.loadImage(new StringBuffer("/bg/").append(defenderBackLow).append(".bin").toString()), ResourceLoader.instance.loadImage(new StringBuffer("/bg/").append(defenderBackHigh).append(".bin").toString())};
			} catch (Exception e) {
				System.out.println("battle png error");
			}
			int[] spriteKinds = new int[]{spriteData.stats[units[currentSide].stats[attackerIndex][0]][9], spriteData.stats[units[targetSide].stats[targetUnit][0]][9], spriteData.stats[units[targetSide].stats[supportSlot][0]][9]};
			int[] effectParams = new int[]{0, input.codes[weaponId][20], input.codes[weaponId][16] == -1 ? input.codes[weaponId][21] : -1, -1, 0, -1, -1};
			int[] effectTargets = new int[]{-1, -1, 0, -1, -1};
			int[] skillEffects = new int[]{input.codes[weaponId][7] == 0 ? -1 : input.codes[weaponId][17], -1, -1};
			int[] skillSounds = new int[]{input.codes[weaponId][21], 0, 0};
			try {
				// Only IOException is caught here. An out-of-range index into facePaths would still
				// propagate.
				portraits = new Image[]{ResourceLoader.instance.loadImage(new StringBuffer().append(spriteData.facePaths[units[currentSide].stats[attackerIndex][46]]).toString()), ResourceLoader.instance.loadImage(new StringBuffer().append(spriteData.facePaths[units[targetSide].stats[supportSlot][46]]).toString())};
			} catch (IOException ex) {
				ex.printStackTrace();
				System.out.println("JS - img -error");
			}
			int[] displayFlags = new int[]{0, 0, 0, 1, 1, 1, 0};
			String captions[];
			// Both branches build the same name list except the last entry, which is pilotCaptions
			// column 0 for the attacker when the defender falls and column 1 otherwise. Index
			// order in captions is positional for BattleScene.
			if (isAtOrBelow(units[targetSide].stats[supportSlot][8], damage[0])) {
				captions = new String[]{spriteData.pilotCaptions[units[currentSide].stats[attackerIndex][45]][4], input.codes[weaponId][23] < 0 ? null : input.quotes[input.codes[weaponId][23]], input.codes[weaponId][24] < 0 ? null : input.quotes[input.codes[weaponId][24]], spriteData.pilotCaptions[units[targetSide].stats[supportSlot][45]][1], spriteData.pilotCaptions[units[targetSide].stats[supportSlot][45]][0], spriteData.pilotCaptions[units[targetSide].stats[supportSlot][45]][4], spriteData.pilotCaptions[units[currentSide].stats[attackerIndex][45]][0]};
				attackResult = calcStatBonus(-1, -1, -1, -1, false, true);
			} else {
				captions = new String[]{spriteData.pilotCaptions[units[currentSide].stats[attackerIndex][45]][4], input.codes[weaponId][23] < 0 ? null : input.quotes[input.codes[weaponId][23]], input.codes[weaponId][24] < 0 ? null : input.quotes[input.codes[weaponId][24]], spriteData.pilotCaptions[units[targetSide].stats[supportSlot][45]][1], spriteData.pilotCaptions[units[targetSide].stats[supportSlot][45]][0], spriteData.pilotCaptions[units[targetSide].stats[supportSlot][45]][4], spriteData.pilotCaptions[units[currentSide].stats[attackerIndex][45]][1]};
				attackResult = calcStatBonus(-1, -1, -1, -1, false, false);
			}
			int[] sceneModes = new int[]{1, 1};
			battleScene = new BattleScene(sideFlags, shownDamage, maxHpValues, maxEnValues, hpValues, mpValues, backgrounds, spriteKinds, effectParams, effectTargets, skillEffects, skillSounds, portraits, displayFlags, captions, 0, null, null, null, null, null, -1, null, sceneModes);
			battleScene.start();
			return;
		}
		// Mode 1 is used when script code 7 is 0 and mode 2 otherwise. The damage and energyCosts
		// arrays are passed in for the sequence to use.
		attackResult = battleEngine.begin(currentSide, attackerIndex, targetSide, targetUnit, supportSlot, input.codes[weaponId][7] == 0 ? 1 : 2, -1, damage, energyCosts, 6);
		// A unit whose sideControl is 2 always gets a zeroed attack result, whatever the sequence
		// returned.
		if (sideControl[currentSide] == 2) {
			attackResult[0] = 0;
			attackResult[1] = 0;
		}
	}

	/**
	 * Variant of setupSupportBattle where the defender is targetUnit throughout. It adds a digit
	 * mini-game and a secondary value bonusDamage, and always builds a BattleScene without checking
	 * setting 2.
	 */
	private void setupCodeBattle() {
		Image[] backgrounds = null;
		Image[] portraits = null;
		int attackerId = units[currentSide].stats[attackerIndex][7];
		int attackerEva = combat.evaluate(new int[]{spriteData.ids[4], attackerId, 4});
		int attackerFactor = combat.evaluate(new int[]{spriteData.ids[5], attackerId, 5});
		int defenderId = units[targetSide].stats[targetUnit][7];
		int defenderEva = combat.evaluate(new int[]{spriteData.ids[4], defenderId, 4});
		int defenderFactor = combat.evaluate(new int[]{spriteData.ids[5], defenderId, 5});
		combat.compute((byte) 42, new int[]{units[currentSide].stats[attackerIndex][12], attackerEva, input.codes[weaponId][12], 0, units[currentSide].stats[attackerIndex][13], attackerFactor, mapView.getEvasionBonus(units[currentSide].stats[attackerIndex][1], units[currentSide].stats[attackerIndex][2]), 0, units[targetSide].stats[targetUnit][12], defenderEva, 0, 0, units[targetSide].stats[targetUnit][13], defenderFactor, mapView.getEvasionBonus(units[targetSide].stats[targetUnit][1], units[targetSide].stats[targetUnit][2]), 0, 50});
		int attackerPower = combat.evaluate(new int[]{spriteData.ids[2], attackerId, 2});
		int defenderPower = combat.evaluate(new int[]{spriteData.ids[3], defenderId, 3});
		int baseValue = (int) (input.codes[weaponId][2] + safeTimeMillis() % (input.codes[weaponId][3] - input.codes[weaponId][2] + 1));
		int[] damage = combat.compute((byte) 40, new int[]{baseValue, units[currentSide].stats[attackerIndex][10], 0, attackerPower, 1, 0, units[targetSide].stats[targetUnit][11], mapView.getDefenseBonus(units[targetSide].stats[targetUnit][1], units[targetSide].stats[targetUnit][2]), defenderPower, 1});
		// bonusDamage is 120% of the base damage using integer math. For example, a damage of 25
		// gives 25*120/100 = 30.
		bonusDamage = damage[0] * 120 / 100;
		int[] sideFlags = new int[]{4, -1};
		int realDamage = damage[0];
		int[] shownDamage = new int[]{-1, damage[0], bonusDamage};
		int[] maxHpValues = new int[]{units[currentSide].stats[attackerIndex][22], units[targetSide].stats[targetUnit][22], 1};
		int[] maxEnValues = new int[]{units[currentSide].stats[attackerIndex][23], units[targetSide].stats[targetUnit][23], 1};
		damageTaken[targetSide] = units[targetSide].stats[targetUnit][8] - realDamage > 0 ? units[targetSide].stats[targetUnit][8] - realDamage : 0;
		// hpAfterBonus is the target's stat 8 after the larger bonusDamage, floored at 0. It is shown
		// as the third bar row.
		int hpAfterBonus = units[targetSide].stats[targetUnit][8] - bonusDamage > 0 ? units[targetSide].stats[targetUnit][8] - bonusDamage : 0;
		// 设定战斗血条
		int[][] hpValues = new int[][]{
				{units[currentSide].stats[attackerIndex][8], units[currentSide].stats[attackerIndex][8]},
				{units[targetSide].stats[targetUnit][8], damageTaken[targetSide]},
				{hpAfterBonus},
				{0, 0}
		};
		// As in setupSupportBattle, the remaining value is captured in hpValues first, then replaced by
		// the raw damage.
		damageTaken[targetSide] = realDamage;
		int cost = input.codes[weaponId][10];
		if (cost < 0) {
			cost = 0;
		}
		energyCosts[currentSide] = (short) cost;
		// 设定战斗能量条
		int[][] mpValues = new int[][]{
				{units[currentSide].stats[attackerIndex][9], units[currentSide].stats[attackerIndex][9] - (short) cost},
				{units[targetSide].stats[targetUnit][9], units[targetSide].stats[targetUnit][9]},
				{0, 0}
		};
		short attackerTerrain;
		int attackerBackHigh = (attackerTerrain = mapView.getBackgroundIds(units[currentSide].stats[attackerIndex][1], units[currentSide].stats[attackerIndex][2])) / 100;
		int attackerBackLow = attackerTerrain % 100;
		short defenderTerrain;
		int defenderBackHigh = (defenderTerrain = mapView.getBackgroundIds(units[targetSide].stats[targetUnit][1], units[targetSide].stats[targetUnit][2])) / 100;
		int defenderBackLow = defenderTerrain % 100;
		try {
			backgrounds = new Image[]{ResourceLoader.instance.loadImage(new StringBuffer("/bg/").append(attackerBackLow).append(".bin").toString()), ResourceLoader.instance.loadImage(new StringBuffer("/bg/").append(attackerBackHigh).append(".bin").toString()), ResourceLoader.instance.loadImage(new StringBuffer("/bg/").append(defenderBackLow).append(".bin").toString()), ResourceLoader.instance.loadImage(new StringBuffer("/bg/").append(defenderBackHigh).append(".bin").toString())};
		} catch (Exception e) {
			System.out.println("battle png error");
		}
		int[] spriteKinds = new int[]{spriteData.stats[units[currentSide].stats[attackerIndex][0]][9], spriteData.stats[units[targetSide].stats[targetUnit][0]][9], 0};
		int[] effectParams = new int[]{0, input.codes[weaponId][27], input.codes[weaponId][16] == -1 ? input.codes[weaponId][21] : -1, -1, 0, input.codes[weaponId][20], input.codes[weaponId][28]};
		int[] effectTargets = new int[]{-1, -1, 0, -1, -1};
		int[] skillEffects = new int[]{input.codes[weaponId][16] == -1 ? -1 : input.codes[weaponId][21], -1, input.codes[weaponId][16] == -1 ? -1 : input.codes[weaponId][23]};
		int[] skillSounds = new int[]{input.codes[weaponId][22], -1, input.codes[weaponId][28]};
		try {
			portraits = new Image[]{ResourceLoader.instance.loadImage(new StringBuffer().append(spriteData.facePaths[units[currentSide].stats[attackerIndex][46]]).toString()), ResourceLoader.instance.loadImage(new StringBuffer().append(spriteData.facePaths[units[targetSide].stats[targetUnit][46]]).toString())};
		} catch (IOException ex) {
			ex.printStackTrace();
			System.out.println("JS - img -error");
		}
		int[] displayFlags = new int[]{0, 0, 0, 1, 1, 1, 0};
		String captions[];
		if (isAtOrBelow(units[targetSide].stats[targetUnit][8], damage[0])) {
			captions = new String[]{spriteData.pilotCaptions[units[currentSide].stats[attackerIndex][45]][4], input.codes[weaponId][23] < 0 ? null : input.quotes[input.codes[weaponId][23]], input.codes[weaponId][24] < 0 ? null : input.quotes[input.codes[weaponId][24]], spriteData.pilotCaptions[units[targetSide].stats[targetUnit][45]][0], spriteData.pilotCaptions[units[targetSide].stats[targetUnit][45]][1], spriteData.pilotCaptions[units[targetSide].stats[targetUnit][45]][4], spriteData.pilotCaptions[units[currentSide].stats[attackerIndex][45]][0]};
			attackResult = calcStatBonus(-1, -1, targetSide, targetUnit, false, true);
		} else {
			captions = new String[]{spriteData.pilotCaptions[units[currentSide].stats[attackerIndex][45]][4], input.codes[weaponId][23] < 0 ? null : input.quotes[input.codes[weaponId][23]], input.codes[weaponId][24] < 0 ? null : input.quotes[input.codes[weaponId][24]], spriteData.pilotCaptions[units[targetSide].stats[targetUnit][45]][0], spriteData.pilotCaptions[units[targetSide].stats[targetUnit][45]][1], spriteData.pilotCaptions[units[targetSide].stats[targetUnit][45]][4], spriteData.pilotCaptions[units[currentSide].stats[attackerIndex][45]][1]};
			attackResult = calcStatBonus(-1, -1, targetSide, targetUnit, false, false);
		}
		// Loads the mini-game art: digit glyphs in both styles, three marker frames, two panel
		// images and three explosion frames. Failed loads are only printed.
		Image digitImg[][] = new Image[10][2];
		for (byte i = 0; i < 10; i++) {
			try {
				digitImg[i][0] = ResourceLoader.instance.loadImage(new StringBuffer("/lzn/0").append(i).append(".bin").toString());
				digitImg[i][1] = ResourceLoader.instance.loadImage(new StringBuffer("/lzn/").append(i).append(".bin").toString());
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		Image markImg[] = new Image[3];
		for (byte i = 0; i < 3; i++) {
			try {
				markImg[i] = ResourceLoader.instance.loadImage(new StringBuffer("/lzn/f").append(i).append(".bin").toString());
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		int markSeq[] = new int[]{0, 0, 1, 1, 2, 2};
		// digits is a shared rect table from the script data, not a copy, so the digits written
		// below persist in input.rects.
		int digits[][] = input.rects[input.codes[weaponId][29]];
		int usedDigits[] = null;
		// 随机生成 0-9 的数字，重复时重新生成
		for (int i = 0; i < digits.length; i++) {
			usedDigits = new int[digits.length];
			for (int j = 0; j < usedDigits.length; j++) {
				usedDigits[j] = -1;
			}
			for (int j = 0; j < digits[i].length; j++) {
				digits[j][0] = (new Random().nextInt() >>> 1) % 10;
				for (int k = 0; k < usedDigits.length; k++) {
					if (digits[j][0] == usedDigits[k]) {
						j--;
						break;
					}
				}
				usedDigits[j] = digits[j][0];
			}
		}
		Image panel[] = new Image[2];
		try {
			panel[0] = ResourceLoader.instance.loadImage("/interface/cao1.bin");
			panel[1] = ResourceLoader.instance.loadImage("/interface/cao2.bin");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		Image[] boom = new Image[3];
		for (byte k = 0; k < 3; k++) {
			try {
				boom[k] = ResourceLoader.instance.loadImage(new StringBuffer("/boom/").append(k).append(".bin").toString());
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		int[] sceneModes = new int[]{1, 1};
		battleScene = new BattleScene(sideFlags, shownDamage, maxHpValues, maxEnValues, hpValues, mpValues, backgrounds, spriteKinds, effectParams, effectTargets, skillEffects, skillSounds, portraits, displayFlags, captions, 0, digitImg, markImg, markSeq, digits, panel, 10000, boom, sceneModes);
		battleScene.start();
	}

	/**
	 * Sets every healing mark to -1.
	 */
	private void clearMarks() {
		for (int i = 0; i < marks.length; i++) {
			marks[i] = -1;
		}
	}

	/**
	 * Both arrays are sized by sideCount only on first use. A later change to sideCount does not resize
	 * them.
	 */
	private void resetDamage() {
		if (damageTaken == null) {
			damageTaken = new int[sideCount];
		}
		for (int i = 0; i < damageTaken.length; i++) {
			damageTaken[i] = 0;
		}
	}

	/**
	 * Creates the two-entry array on first use and zeroes it.
	 */
	private void resetAttackResult() {
		if (attackResult == null) {
			attackResult = new int[2];
		}
		attackResult[0] = 0;
		attackResult[1] = 0;
	}

	/**
	 * Creates the array on first use, sized by sideCount, and zeroes it.
	 */
	private void resetEnergyCosts() {
		if (energyCosts == null) {
			energyCosts = new int[sideCount];
		}
		for (int i = 0; i < energyCosts.length; i++) {
			energyCosts[i] = 0;
		}
	}

	/**
	 * Clears any purchase in progress and selects the first live unit that has not finished. It
	 * returns true when every unit of the side has finished, which callers read as the end of the
	 * side's turn.
	 */
	private boolean advanceToNextUnit() {
		clearBuying();
		for (int n = 0; n < 30; n++) {
			if (units[currentSide].stats[n][0] != -1 && units[currentSide].stats[n][16] != 3) {
				attackerIndex = (byte) n;
				mapView.centerView(units[currentSide].stats[attackerIndex][1], units[currentSide].stats[attackerIndex][2]);
				return false;
			}
		}
		return true;
	}

	/**
	 * Loads the tables of the stage just selected, in the same way as a new game.
	 */
	private boolean loadNextStage() {
		loadBattleData(false);
		return true;
	}

	/**
	 * Script step 18: side x gets control code y.
	 */
	private boolean setUnitState(int x, int y) {
		sideControl[x] = (byte) y;
		return true;
	}

	/**
	 * Fields 1 and 2 are the target and source sides. When field 3 is -1, every unit in slots 0 to
	 * 14 of the source moves to slot 15 + i of the target (slot 4 becomes 19), its map cell points
	 * to the new side, and the source side is marked absent.
	 */
	private boolean transferUnits() {
		int summonerTarget = actionQueue[actionCount - 1][1];
		int summonerSource = actionQueue[actionCount - 1][2];
		int[] summonerFix = null;
		if (actionQueue[actionCount - 1][3] != -1) {
			summonerFix = new int[actionQueue[actionCount - 1].length - 2];
			for (int i = 3; i < actionQueue[actionCount - 1].length; i++) {
				summonerFix[i - 3] = actionQueue[actionCount - 1][i];
			}
		}
		if (summonerFix == null) {
			for (int i = 0; i < 15; i++) {
				if (units[summonerSource].stats[i][0] != -1) {
					System.arraycopy(units[summonerSource].stats[i], 0, units[summonerTarget].stats[15 + i], 0, units[summonerSource].stats[i].length);
					units[summonerSource].stats[i][0] = -1;
					addUnitCount(summonerTarget, true);
					mapView.setCellPacked(units[summonerSource].stats[i][1], units[summonerSource].stats[i][2], summonerTarget, 15 + i);
				}
			}
			sidePresent[summonerSource] = 0;
			unitCounts[summonerSource] = 0;
			return true;
		}
		return true;
	}

	/**
	 * Lines are separated by '^' and drawn 18 pixels apart, each centered on centerX. Text with no
	 * '^' draws one line, and a trailing '^' draws an empty last line. creditsEndY is left at the Y
	 * of the last line drawn.
	 */
	private void drawMultilineText(Graphics g, int centerX, int startY, String text) {
		int lineHeight = 18;
		int lineStart = 0;
		int lineEnd = -1;
		int lineCount = 0;
		do {
			lineEnd = text.indexOf('^', lineStart);
			String line;
			if (lineEnd != -1) {
				line = text.substring(lineStart, lineEnd);
				lineStart = lineEnd + 1; // 跳过 '^'
			} else {
				line = text.substring(lineStart);
			}
			// For "A^B" the lines are drawn at startY and startY + 18, and creditsEndY ends at
			// startY + 18.
			creditsEndY = startY + lineCount * lineHeight;
			g.drawString(line, centerX, creditsEndY, Graphics.TOP | Graphics.HCENTER);
			lineCount++;
		} while (lineEnd != -1);
	}

	/**
	 * The battle engine exists only when setting 2 is 1. It gets three frames loaded from resource
	 * numbers 10170005 to 10170007.
	 */
	private void loadIntroImages() {
		if (GameState.soundSettings[2] == 1) {
			try {
				Image[] imgs = new Image[3];
				for (int i = 0; i < imgs.length; i++) {
					imgs[i] = ResourceLoader.instance.loadImage(new StringBuffer("/").append(10170000 + i + 5).append(".bin").toString());
				}
				battleEngine = new BattleSequence(units, imgs, null);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Sets up per-battle state. A new stage fills every cell with the raw value 15391 and then
	 * writes buildings and units into it. A restore rebuilds the building owners from the saved
	 * cells, where tens digits 4 and 5 mean no owner.
	 */
	private void initBattleState(boolean restore) {
        commandIds = new byte[8];
        resetSelection();
        int j;
        if (!restore) {
            mapView.cellFlags = new short[mapView.rowCount][mapView.colCount];
            for (int i = 0; i < mapView.rowCount; ++i) {
                for (j = 0; j < mapView.colCount; ++j) {
                    mapView.setCellRaw(i, j, (short)15391);
                }
            }
        }
        if (cellPositions != null) {
            for (int i = 0; i < cellPositions.length; ++i) {
                if (restore) {
                    final int highBits = this.mapView.getCellHighBits(this.cellPositions[i][0], this.cellPositions[i][1]);
                    final int cellType = highBits / 10;
                    if (cellType == 4 || cellType == 5) {
                        this.cellOwners[i] = -1;
                    }
                    else {
                        this.cellOwners[i] = (byte)cellType;
                    }
                    this.cellValues[i] = (byte)highBits;
                    this.mapView.setCellData(this.cellPositions[i][0], this.cellPositions[i][1], this.fxTable[cellType][highBits % 10]);
                }
                this.mapView.setCellValue(this.cellPositions[i][0], this.cellPositions[i][1], this.cellValues[i]);
            }
        }
        if (!restore) {
            for (int i = 0; i < this.sideCount; ++i) {
                for (j = 0; j < this.mapGrid[i].length; ++j) {
                    if (this.mapGrid[i][j][0] != -1) {
                        this.mapView.setCellPacked(this.mapGrid[i][j][1], this.mapGrid[i][j][2], i, j);
                    }
                }
            }
            this.funds = new int[this.sideCount];
            for (int i = 0; i < this.funds.length; ++i) {
                // Every side starts with 2000 funds.
                this.funds[i] = 2000;
            }
        }
        this.damageTaken = new int[this.sideCount];
        this.energyCosts = new int[this.sideCount];
        this.attackResult = new int[2];
        this.aiPurchases = new byte[this.sideCount][4];
        this.clearAiPurchases();
    }
	
    /**
     * Drops the per-side tables of the stage that has ended.
     */
    private void clearBattleData() {
        this.funds = null;
        this.sideMusic = null;
        this.sideControl = null;
        this.sidePresent = null;
    }

    /**
     * Loads the marker, bar and soft-key images. The soft keys use resource numbers 10290000 plus
     * their ids, and the appear frame numbers are taken from the loader.
     */
    private void loadResources() {
        battleData.loadImageIds();
		try {
			flagImage = ResourceLoader.instance.loadImage("/img/flag.bin");
			startBarImage = ResourceLoader.instance.loadImage("/img/startBar.bin");
			ResourceLoader.instance.loadImage("/img/money.bin");
			bottomButtonImage = ResourceLoader.instance.loadImage("/" + (10290000 + battleData.imageIds[2]) + ".bin");
			leftButtonImage = ResourceLoader.instance.loadImage("/" + (10290000 + battleData.imageIds[1]) + ".bin");
			rightButtonImage = ResourceLoader.instance.loadImage("/" + (10290000 + battleData.imageIds[0]) + ".bin");
			appearImageIds = battleData.effectData;
			battleData.effectData = null;
			battleData.imageIds = null;
		}
		catch (IOException error) {
			error.printStackTrace();
			System.out.println("other error");
		}
    }

    /**
     * Drops the stage images so the next load can reload them.
     */
    private void freeResources() {
		flagImage = null;
		startBarImage = null;
		bottomButtonImage = null;
		leftButtonImage = null;
		rightButtonImage = null;
		appearImageIds = null;
    }

    // Saves unit records of kinds 0..5 into free slots (marked -2) of savedRecords
    private void backupUnitRecords() {
        // Rows are copied in side and slot order into the free entries. Each copy takes the next
        // entry.
        int slot = 0;
        for (int team = 0; team < units.length; team++) {
            for (int index = 0; index < 30; index++) {
                int kind = units[team].stats[index][45];
                if ((kind >= 0 && kind <= 5) && savedRecords[slot][0] == -2) {
                    savedRecords[slot] = new int[47];
                    System.arraycopy(units[team].stats[index], 0, savedRecords[slot], 0, units[team].stats[index].length);
                    slot++;
                }
            }
        }
    }

    // Copies saved values back into the matching unit records and frees the slots
    private void restoreUnitRecords() {
        // For each matching kind, the unit starts with full HP and energy at the saved maxima and
        // keeps its saved stats 10 to 13, experience and level. The saved entry is then freed.
        for (int team = 0; team < units.length; team++) {
            for (int index = 0; index < 30; index++) {
                int kind = units[team].stats[index][45];
                if (kind >= 0 && kind <= 5) {
                    for (int slot = 0; slot < savedRecords.length; slot++) {
                        if (savedRecords[slot][0] != -2 && savedRecords[slot][45] == units[team].stats[index][45]) {
                            int[] record = units[team].stats[index];
                            int[] saved = savedRecords[slot];
                            record[22] = saved[22];
                            record[8] = saved[22];
                            record[23] = saved[23];
                            record[9] = saved[23];
                            record[24] = saved[10];
                            record[10] = saved[10];
                            record[25] = saved[11];
                            record[11] = saved[11];
                            record[26] = saved[12];
                            record[12] = saved[12];
                            record[27] = saved[13];
                            record[13] = saved[13];
                            record[5] = saved[5];
                            record[6] = saved[6];
                            savedRecords[slot] = null;
                            System.gc();
                            savedRecords[slot] = new int[]{-2};
                        }
                    }
                }
            }
        }
    }

    /**
     * Releases everything tied to the finished stage before the next one loads, and resets the
     * turn-limit and loss counters.
     */
    private void releaseBattle() {
        spriteData = null;
        combat = null;
        battleEngine = null;
        units = null;
        level = null;
        mapView = null;
        battleMenu = null;
        turnLimit = 0;
        lossCounts = null;
        lossCounts = new int[4];
        lossLimits = null;
        lossLimits = new int[4];
        turnLimitPending = true;
        mapGrid = null;
        hintShown = null;
        cellPositions = null;
        cellOwners = null;
        cellValues = null;
        startBarImage = null;
        boomImages = null;
        healImages = null;
        weaponRows = null;
        infoPortraits = null;
        infoStats = null;
        freeResources();
        clearBattleData();
        clearTables();
        System.gc();
    }

    /**
     * Drops the three trigger tables.
     */
    private void clearTables() {
        eventTriggers = null;
        winTriggers = null;
        loseTriggers = null;
    }

	/**
	 * Music plays only while GameState.soundSettings[0] is 0. A running player is stopped and
	 * closed before /<musicId>.mid starts.
	 */
	public final void playMusic() {
		if (GameState.soundSettings[0] == 0) {
			try {
				if (host.player != null && host.player.getState() == Player.STARTED) {
					host.player.stop();
					host.player.deallocate();
					host.player.close();
				}
				host.playMusic("/" + GameCanvas.musicId + ".mid");
				if (host.player != null) {
					host.player.start();
				}
			}
			catch (MediaException ex) {
				ex.printStackTrace();
			}
		}
	}
	
    /**
     * Stops and closes the player while music is enabled.
     */
    public final void stopMusic() {
        if (GameState.soundSettings[0] == 0) {
            try {
                if (host.player != null && host.player.getState() == Player.STARTED) {
                    host.player.stop();
                    host.player.deallocate();
                    host.player.close();
                }
            }
            catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Checks the pattern triggers (stateId 11); when one fires, the scene queue takes over in
     * state 33.
     */
    private boolean processBattleEvent() {
        Screen.stateId = 11;
        if (this.checkTriggers()) {
            Screen.state = 33;
            return true;
        }
        return false;
    }

    /**
     * Goal tiles are [row, column]. The marker image is loaded on first draw, and draw errors are
     * only printed.
     */
    private void drawBgTiles(final Graphics graphics) {
        if (this.goalTileImage == null) {
            try {
                this.goalTileImage = ResourceLoader.instance.loadImage("/10290025.bin");
            }
            catch (IOException ex) {
                System.out.println("pic error");
                ex.printStackTrace();
            }
        }
        try {
            for (int i = 0; i < this.goalTiles.length; ++i) {
                graphics.drawImage(this.goalTileImage, this.goalTiles[i][1] * TileMap.tileWidth, this.goalTiles[i][0] * TileMap.tileHeight, 20);
            }
        }
        catch (Exception ex2) {
            System.out.println("i_a_give null");
        }
    }

    /**
     * Zeroes the unit count of every side.
     */
    private void clearUnitCounts() {
        for (int side = 0; side < this.unitCounts.length; ++side) {
            this.unitCounts[side] = 0;
        }
    }

    private boolean addUnitCount(final int side, final boolean force) {
        // Each side may have at most 15 units unless the call forces one more past the cap.
        if (this.unitCounts[side] < 15 || force) {
            ++this.unitCounts[side];
            return true;
        }
        return false;
    }

    /**
     * Counts live units in slots 0 to 14 of each present side, without forcing past the cap.
     */
    private void countUnits() {
        for (int i = 0; i < this.sideCount; ++i) {
            if (this.sidePresent[i] == 1) {
                for (int slot = 0; slot < 15; ++slot) {
                    if (this.units[i].stats[slot][0] != -1) {
                        this.addUnitCount(i, false);
                    }
                }
            }
        }
    }

	/**
	 * Notice band shown in state 51.
	 */
	private static void drawRoomFull(final Graphics graphics) {
		// Draw centered banner
		GameState.fillArea(graphics, 0, Screen.height/2 - 13, Screen.width, 26, 4000256);
		graphics.setColor(0x00FFFFFF);
		graphics.drawString("\u4eba\u6570\u5df2\u6ee1", Screen.width/2, Screen.height/2 - 10, 17);
	}
	
	/**
	 * Draws a stack of lines that shrink by 2 pixels each, stepping one pixel per line: with size
	 * 9 the lengths are 9, 7, 5, 3 and 1. Patterns 1 and 2 are horizontal, and 3 and 4 vertical,
	 * slanting in different directions.
	 */
	private static void drawHatch(Graphics g, int x, int y, int size, int pattern) {
		switch(pattern) {
			case 1:
				for(int i = size; i >= 0; i -= 2) {
					g.drawLine(x, y, x + i, y);
					x++;
					y--;
				}
				break;
			case 2:
				for(int i = size; i >= 0; i -= 2) {
					g.drawLine(x, y, x + i, y);
					x++;
					y++;
				}
				break;
			case 3:
				for(int i = size; i >= 0; i -= 2) {
					g.drawLine(x, y, x, y + i);
					x--;
					y++;
				}
				break;
			case 4:
				for(int i = size; i >= 0; i -= 2) {
					g.drawLine(x, y, x, y + i);
					x++;
					y++;
				}
				break;
		}
	}
	
	/**
	 * Draws the text in shadowColor one pixel up and left, then in textColor on top, both anchored
	 * TOP | HCENTER.
	 */
	private static void drawShadowText(Graphics g, String text, int x, int y, int shadowColor, int textColor) {
		g.setColor(shadowColor);
		g.drawString(text, x - 1, y - 1, 17);
		g.setColor(textColor);
		g.drawString(text, x, y, 17);
	}

    // RC4 key schedule
    private void initRc4(final byte[] array) {
		// The key bytes repeat cyclically across the 256 swaps, and the indices are reset so the
		// next rc4Crypt starts a fresh keystream.
		for (int i = 0; i < 256; i++) {
			this.rc4State[i] = (byte)i;
		}
		int n = 0;
		for (int j = 0; j < 256; ++j) {
			n = (n + (this.rc4State[j] & 0xFF) + (array[j % array.length] & 0xFF) & 0xFF);
			final byte b = this.rc4State[j];
			this.rc4State[j] = this.rc4State[n];
			this.rc4State[n] = b;
		}
		this.rc4I = 0;
		this.rc4J = 0;
	}
	
	/**
	 * Processes the bytes from last to first as hash = byte ^ (hash * 147), starting from 147. For
	 * "A" this gives 21609 ^ 65 = 21544.
	 */
	private static final int hashString(String key) {
        byte[] keyBytes = key.getBytes();
        int hash = 147;
        try {
            int i = keyBytes.length;
            while (i > 0) {
                i--; // Decrement before using as index
                hash = keyBytes[i] ^ (hash * 147);
            }
        } catch (Exception ex) {
            // ignore exceptions
        }
        return hash;
    }
	
	/**
	 * Returns 0 until the splash has raised runState. Until then, the damage seeds in the battle
	 * setups take the lower bound of each weapon's range.
	 */
	public static long safeTimeMillis() {
        return (BattleCanvas.runState >= 1) ? System.currentTimeMillis() : 0L;
    }
	
	/**
	 * Returns null until the splash has finished. Without a class, the name gets a leading slash
	 * and is looked up on the String class.
	 */
	public static InputStream openResource(Class cls, String name) {
        if (BattleCanvas.runState < 1) {
            return null;
        }
        if (cls != null) {
            return cls.getResourceAsStream(name);
        }
        // Normalize path
        if (!name.startsWith("/")) {
            name = "/" + name;
        }
        return "".getClass().getResourceAsStream(name);
    }
	
	/**
	 * Each character becomes (code - 1) XOR its position; a code of 100 at position 3 gives 99 ^ 3
	 * = 96.
	 */
	private String decodeString(String s) {
		char[] arr = new char[s.length()];
		s.getChars(0, s.length(), arr, 0);
		int step = 0;
		for (int i = 0; i < arr.length; i++) {
			// Shift down by one and XOR with the position
			arr[i] = (char) ((arr[i] - 1) ^ step);
			step++;
		}
		return new String(arr);
	}
	
	/**
	 * Continues the keystream from the stored indices, so consecutive calls act as one stream.
	 */
	private void rc4Crypt(byte[] input, int inputOffset, byte[] output, int outputOffset, int length) {
		int i = this.rc4I;
		int j = this.rc4J;
		for (int k = 0; k < length; ++k) {
			i = (i + 1 & 0xFF);
			j = (j + this.rc4State[i] & 0xFF);
			final byte b = this.rc4State[i];
			this.rc4State[i] = this.rc4State[j];
			this.rc4State[j] = b;
			output[outputOffset + k] = (byte)(input[inputOffset + k] ^ this.rc4State[this.rc4State[i] + this.rc4State[j] & 0xFF]);
		}
		this.rc4I = i;
		this.rc4J = j;
	}
	
	/**
	 * Standard SHA-1 starting values, with the fifth value assigned last, and fresh buffers.
	 */
	private final void sha1Init() {
		this.sha1H0 = 1732584193;
		this.sha1H1 = -271733879;
		this.sha1H2 = -1732584194;
		this.sha1H3 = 271733878;
		this.sha1H4 = 0;
		this.sha1BitCount = 0L;
		this.sha1BufferLength = 0;
		this.sha1H4 = -1009589776;
		this.sha1Buffer = new byte[64];
		this.sha1Words = new int[80];
	}
	
	/**
	 * Writes the value big-endian into four bytes.
	 */
	private static void writeInt(byte[] dest, int offset, int value) {
		dest[offset] = (byte)(value >>> 24);
		dest[offset + 1] = (byte)(value >>> 16);
		dest[offset + 2] = (byte)(value >>> 8);
		dest[offset + 3] = (byte)value;
	}

	// Processes one 64-byte SHA-1 block
	private void sha1Block(byte[] data, int offset) {
		final int[] c = this.sha1Words;
		for (int i = 0; i < 16; ++i) {
			c[i] = (((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF));
			offset += 4;
		}
		for (int i = 16; i < 80; ++i) {
			int int5 = c[i - 3] ^ c[i - 8] ^ c[i - 14] ^ c[i - 16];
			c[i] = int5 << 1 | int5 >>> 31;
		}
		int int6 = this.sha1H0;
		int int7 = this.sha1H1;
		int int8 = this.sha1H2;
		int int9 = this.sha1H3;
		int int10 = this.sha1H4;
		for (int i = 0; i < 20; ++i) {
			final int int11 = (int6 << 5 | int6 >>> 27) + ((int7 & int8) | (~int7 & int9)) + int10 + c[i] + 1518500249;
			int10 = int9;
			int9 = int8;
			int8 = (int7 << 30 | int7 >>> 2);
			int7 = int6;
			int6 = int11;
		}
		for (int i = 20; i < 40; ++i) {
			final int int11 = (int6 << 5 | int6 >>> 27) + (int7 ^ int8 ^ int9) + int10 + c[i] + 1859775393;
			int10 = int9;
			int9 = int8;
			int8 = (int7 << 30 | int7 >>> 2);
			int7 = int6;
			int6 = int11;
		}
		for (int i = 40; i < 60; ++i) {
			final int int11 = (int6 << 5 | int6 >>> 27) + ((int7 & int8) | (int7 & int9) | (int8 & int9)) + int10 + c[i] - 1894007588;
			int10 = int9;
			int9 = int8;
			int8 = (int7 << 30 | int7 >>> 2);
			int7 = int6;
			int6 = int11;
		}
		for (int i = 60; i < 80; ++i) {
			final int int11 = (int6 << 5 | int6 >>> 27) + (int7 ^ int8 ^ int9) + int10 + c[i] - 899497514;
			int10 = int9;
			int9 = int8;
			int8 = (int7 << 30 | int7 >>> 2);
			int7 = int6;
			int6 = int11;
		}
		this.sha1H0 += int6;
		this.sha1H1 += int7;
		this.sha1H2 += int8;
		this.sha1H3 += int9;
		this.sha1H4 += int10;
		this.sha1BitCount += 512L;
	}

	/**
	 * Pads with 0x80 and zeros up to byte 56 (using an extra block when fewer than 8 bytes
	 * remain), appends the 64-bit bit count and writes the 20-byte digest. The buffers are then
	 * released.
	 */
	private final void sha1Finish(byte[] array, int n) {
		final byte[] c = this.sha1Buffer;
		if (c != null) {
			int i = this.sha1BufferLength;
			final long n2 = this.sha1BitCount + (i << 3);
			c[i++] = -128;
			if (i > 56) {
				while (i < 64) {
					c[i++] = 0;
				}
				this.sha1Block(c, 0);
				i = 0;
			}
			while (i < 56) {
				c[i++] = 0;
			}
			writeInt(c, 56, (int)(n2 >> 32));
			writeInt(c, 60, (int)n2);
			this.sha1Block(c, 0);
			this.sha1Buffer = null;
			this.sha1Words = null;
		}
		writeInt(array, n, this.sha1H0);
		writeInt(array, n + 4, this.sha1H1);
		writeInt(array, n + 8, this.sha1H2);
		writeInt(array, n + 12, this.sha1H3);
		writeInt(array, n + 16, this.sha1H4);
	}

	/**
	 * Returns the finished 20-byte digest.
	 */
	private final byte[] sha1Digest() {
		final byte[] array = new byte[20];
		this.sha1Finish(array, 0);
		return array;
	}

	/**
	 * Tops up a partly filled buffer first, hashes whole 64-byte blocks straight from the input,
	 * and keeps the rest in the buffer.
	 */
	private final void sha1Update(final byte[] array, int int1, int int2) {
		if (this.sha1BufferLength > 0) {
			final int int3 = 64 - this.sha1BufferLength;
			if (int2 >= int3) {
				System.arraycopy(array, int1, this.sha1Buffer, this.sha1BufferLength, int3);
				this.sha1Block(this.sha1Buffer, 0);
				this.sha1BufferLength = 0;
				int1 += int3;
				int2 -= int3;
			}
		}
		while (int2 >= 64) {
			this.sha1Block(array, int1);
			int1 += 64;
			int2 -= 64;
		}
		System.arraycopy(array, int1, this.sha1Buffer, this.sha1BufferLength, int2);
		this.sha1BufferLength += int2;
	}

    /**
     * Returns the current screen only after the splash has finished.
     */
    public static Displayable currentDisplayable() {
        if (Display.getDisplay(midlet).getCurrent() == null) {
            return null;
        }
        return (BattleCanvas.runState < 1) ? null : Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Moves past the splash phase, which enables the time, resource and display helpers.
     */
    private void incrementRunState() {
        ++BattleCanvas.runState;
    }
	
    /**
     * Reads four bytes as a big-endian int.
     */
    private static int readInt(byte[] data, int offset) {
        return ((data[offset + 0] & 0xff) << 24) |
               ((data[offset + 1] & 0xff) << 16) |
               ((data[offset + 2] & 0xff) << 8) |
               (data[offset + 3] & 0xff);
    }

    // Decrypts and verifies a payload: RC4 keyed by SHA-1 of header and key, checked by a trailing SHA-1
    private byte[] decryptPayload(byte[] key, byte[] data) {
		final int length = data.length;
		if (length < 36 || data[0] != this.payloadVersion) {
			throw new IllegalArgumentException();
		}
		
		this.sha1Init();
		this.sha1Update(data, 1, 7);
		this.sha1Update(key, 0, key.length);
		this.initRc4(this.sha1Digest());
		final byte[] _b = new byte[length - 8];
		this.rc4Crypt(data, 8, _b, 0, length - 8);
		this.sha1Init();
		this.sha1Update(data, 0, 8);
		this.sha1Update(_b, 0, length - 28);
		final byte[] sha1Digest = this.sha1Digest();
		for (int i = 0; i < 20; ++i) {
			if (sha1Digest[i] != _b[length - 28 + i]) {
				throw new IllegalArgumentException();
			}
		}
		final int int1 = readInt(_b, 0);
		int int2 = readInt(_b, 4);
		final byte[] array = new byte[int1];
		if (int2 == -1) {
			System.arraycopy(_b, 8, array, 0, length - 36);
			return array;
		}
		else {
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * The 16-byte key is built from the first 8 bytes of each of two strings run through
	 * decodeString. Any failure returns null.
	 */
	private byte[] loadPayload() {
		try {
			final byte[] array3 = new byte[16];
			System.arraycopy(this.decodeString("86b255c3").getBytes(), 0, array3, 0, 8);
			System.arraycopy(this.decodeString("72ga55e3").getBytes(), 0, array3, 8, 8);
			return this.decryptPayload(array3, BattleCanvas.data);
		}
		catch (Exception ex) {
			return null;
		}
	}
	
    /**
     * The first 80 payload bytes become 20 decimal check strings (bytes 00 00 01 00 give "256"),
     * and the rest is decoded as the splash image. A null payload or image ends the MIDlet.
     */
    private void initResources() {
		try {
			BattleCanvas.data = this.loadPayload();
			int n = 0;
			for (int i = 0; i < BattleCanvas.checkStrings.length; ++i) {
				BattleCanvas.checkStrings[i] = new StringBuffer().append("").append(((BattleCanvas.data[n + 0] & 0xFF) << 24) | ((BattleCanvas.data[n + 1] & 0xFF) << 16) | ((BattleCanvas.data[n + 2] & 0xFF) << 8) | (BattleCanvas.data[n + 3] & 0xFF)).toString();
				n += 4;
			}
			this.splashImage = Image.createImage(BattleCanvas.data, 80, BattleCanvas.data.length - 80);
			BattleCanvas.data = null;
			if (this.splashImage == null) {
				BattleCanvas.midlet.notifyDestroyed();
			}
		}
		catch (Exception ex) {
			BattleCanvas.data = null;
			BattleCanvas.midlet.notifyDestroyed();
		}
	}

    /**
     * Draws the text in black at four one-pixel offsets and then in white on top, which outlines
     * it.
     */
    private static final void DrawEffect(Graphics graphics, String text, int x, int y) {
        graphics.setColor(0);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, 20);
    }

    /**
     * Hands control to the MIDlet's game start once the splash is over.
     */
    public void startMidletGame() throws Exception {
        ((GameMIDlet)BattleCanvas.midlet).initGame();
        ((GameMIDlet)BattleCanvas.midlet).startGame();
    }

    private void updateSplash() {}

    /**
     * Splash constructor: 64 ms frames for 2048 ms. The payload is decrypted before the canvas is
     * shown full screen.
     */
    public BattleCanvas(MIDlet dlet, int variant) {
        frameDelay = 64;
        splashDuration = 2048L;
        elapsed = 0L;
        midlet = dlet;
        initResources();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Counts whole frames of frameDelay only while the canvas is shown, so the splash lasts 32
     * painted frames. The frame sleeps out the remaining time, then runState is raised and the
     * game starts.
     */
    public void run() {
        while (elapsed < splashDuration) {
            if (isShown()) {
                long startTime = System.currentTimeMillis();
                updateSplash();
                repaint();
                serviceRepaints();
                int spent = (int) (System.currentTimeMillis() - startTime);
                if (spent < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - spent);
                    } catch (Exception e) {}
                }
                elapsed += (long) frameDelay;
            }
        }
        incrementRunState();
        try {
            startMidletGame();
        } catch (Exception e) {}
    }

    /**
     * Starts the splash loop on its own thread.
     */
    public void startThread() {
        new Thread(this).start();
    }

    /**
     * During the splash, each paint decodes one check string, so all 20 are ready within the first
     * 20 painted frames. The image is drawn centred on a black screen.
     */
    public void paint(Graphics graphics) {
        if (runState < 1) {
            // Decode one check string per frame
            if (decodeIndex < 20) {
                checkStrings[decodeIndex] = decodeString(checkStrings[decodeIndex]);
                decodeIndex++;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(16777215);
            if (splashImage != null) {
                graphics.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);
            }
        }
    }

    /**
     * Compares the stored value with hashString of a decoded check string minus elapsed. elapsed
     * is 2048 after the full splash (32 frames of 64 ms), so the result also depends on how far
     * the splash ran.
     */
    public static boolean hashMismatch15() {
        return expectedHash15 != hashString(checkStrings[15]) - elapsed;
    }

    /**
     * Same comparison as hashMismatch15, made for check string 12.
     */
    public static boolean hashMismatch12() {
        return expectedHash12 != hashString(checkStrings[12]) - elapsed;
    }

    /**
     * Same comparison as hashMismatch15, made for check string 19.
     */
    public static boolean hashMismatch19() {
        return expectedHash19 != hashString(checkStrings[19]) - elapsed;
    }
}
