import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends Canvas implements Runnable {
	public byte[] actionCounts;
	public int battleTick;
	public int cursor;
	public int[] tileTypes;
	public byte[] tileData;
	public int[] frameDelays;
	public int[] attackValues;
	public byte currentUnit;
	public byte attackerIndex;
	public byte phase;
	public byte flag;
	public byte[][] cellPositions;
	public byte[] cellValues;
	public Image background;
	public TileMap mapView;
	public SpriteData spriteData;
	public ScriptData input;
	public StatCalc combat;
	public Unit[] units;
	public BattleScene battleScene;
	public BattleSequence battleEngine;
	public int[][] actionQueue;
	public int actionCount;
	public int[][] blockGrid;
	public int actionCount2;
	public String currentName;
	public boolean[] canAttack;
	public boolean[] firedB;
	public boolean[] activeFlags;
	public int battleTurn;
	public byte battleMode;
	public boolean battleActive;
	public byte[] marks;
	private byte activeUnit;
	private byte targetUnit;
	private int stageIndex;
	private byte defenderSecond;
	public int[] attackTargets;
	public int[] cooldowns;
	public int[] attackResult;
	public int carryGold;
	private int animStep;
	private int randomSeed;

	private void prepareBattle() {
		Image bgA = null;
		Image bgB = null;
		Image bgC = null;
		Image bgD = null;
		Image animImg1 = null;
		Image animImg2 = null;
		Image animImg3 = null;
		Image animImg4 = null;
		Image majiaImg1 = null;
		Image majiaImg2 = null;
		Image majiaImg3 = null;
		Image majiaImg4 = null;
		Image[] bg = null;
		Image majiaImg5 = null;
		Image majiaImg6 = null;
		Image majiaImg7 = null;
		Image majiaImg8 = null;
		Image majiaImg9 = null;
		Image[] atkPngs = null;
		Image eye = null;
		Image eyeWhite = null;
		Image eye1 = null;
		int attackerId = units[currentUnit].stats[attackerIndex][7];
		int atkBase = combat.evaluate(new int[]{spriteData.ids[4], attackerId, 4});
		int atkFleet = combat.evaluate(new int[]{spriteData.ids[5], attackerId, 5});
		int defenderId = units[activeUnit].stats[defenderSecond][7];
		int defTurnFleet = combat.evaluate(new int[]{spriteData.ids[4], defenderId, 4});
		int defBase = combat.evaluate(new int[]{spriteData.ids[5], defenderId, 5});
		// Opcode 42 is evaluated for its effect on combat only; its return value is discarded. The
		// terrain lookup for the defender side reads the cell of targetUnit, while the stats come
		// from defenderSecond.
		combat.compute((byte) 42, new int[]{units[currentUnit].stats[attackerIndex][12], atkBase, input.codes[stageIndex][12], 0, units[currentUnit].stats[attackerIndex][13], atkFleet, mapView.getEntryField4(units[currentUnit].stats[attackerIndex][1], units[currentUnit].stats[attackerIndex][2]), 0, units[activeUnit].stats[defenderSecond][12], defTurnFleet, 0, 0, units[activeUnit].stats[defenderSecond][13], defBase, mapView.getEntryField4(units[activeUnit].stats[targetUnit][1], units[activeUnit].stats[targetUnit][2]), 0, 50});
		int defPrimary = combat.evaluate(new int[]{spriteData.ids[2], attackerId, 2});
		int defSecondary = combat.evaluate(new int[]{spriteData.ids[3], defenderId, 3});
		// Picks a value in [codes[2], codes[3]) by adding randomLong() modulo the span to the
		// lower bound. If codes[3] equals codes[2] the modulo divides by zero and throws
		// ArithmeticException. A negative randomLong() can also push the result below the lower
		// bound, since Java's % keeps the sign of the dividend.
		int att_gengd = (int) ((long) input.codes[stageIndex][2] + randomLong() % (long) (input.codes[stageIndex][3] - input.codes[stageIndex][2]));
		int[] damage = combat.compute((byte) 40, new int[]{att_gengd, units[currentUnit].stats[attackerIndex][10], 0, defPrimary, 1, 0, units[activeUnit].stats[defenderSecond][11], mapView.getEntryField3(units[activeUnit].stats[targetUnit][1], units[activeUnit].stats[targetUnit][2]), defSecondary, 1});
		int weaponRange = input.codes[stageIndex][10];
		if (weaponRange < 0) {
			weaponRange = 0;
		}
		// A negative range from the stage script is clamped to zero before it is stored. Score2
		// subtracts this same value from the attacker's stat 9, so the bar can only go down.
		cooldowns[currentUnit] = (short) weaponRange;
		// When setting 2 is 0 the full animated BattleScene is built and the method returns. Any
		// other value hands the exchange to battleEngine instead.
		if (GameState.settings[2] == 0) {
			int[] ids1 = new int[]{-1, 3};
			int[] ids2 = new int[]{-1, damage[0]};
			int[] ids3 = new int[]{units[currentUnit].stats[attackerIndex][22], units[activeUnit].stats[targetUnit][22], units[activeUnit].stats[defenderSecond][22]};
			int[] ids4 = new int[]{units[currentUnit].stats[attackerIndex][23], units[activeUnit].stats[targetUnit][23], units[activeUnit].stats[defenderSecond][23]};
			// attackTargets[activeUnit] briefly holds the remaining value (stat 8 minus damage,
			// floored at 0) so score1 can capture it. It is then overwritten with the raw damage
			// two lines later. The order of these two assignments matters.
			attackTargets[activeUnit] = units[activeUnit].stats[defenderSecond][8] - damage[0] > 0 ? units[activeUnit].stats[defenderSecond][8] - damage[0] : 0;
			int[][] score1 = new int[][]{{units[currentUnit].stats[attackerIndex][8], units[currentUnit].stats[attackerIndex][8]}, {units[activeUnit].stats[targetUnit][8], units[activeUnit].stats[targetUnit][8]}, {0}, {units[activeUnit].stats[defenderSecond][8], attackTargets[activeUnit], 0}};
			attackTargets[activeUnit] = damage[0];
			int[][] score2 = new int[][]{{units[currentUnit].stats[attackerIndex][9], units[currentUnit].stats[attackerIndex][9] - (short) weaponRange}, {units[activeUnit].stats[targetUnit][9], units[activeUnit].stats[targetUnit][9]}, {units[activeUnit].stats[defenderSecond][9], units[activeUnit].stats[defenderSecond][9]}};
			short attP;
			// Field 8 packs two background indices into one number as row*100+col. For example,
			// 1204 gives row 12 and col 4, loaded as /bg/4.bin and /bg/12.bin.
			int atpRow = (attP = mapView.getEntryField8(units[currentUnit].stats[attackerIndex][1], units[currentUnit].stats[attackerIndex][2])) / 100;
			int atpCol = attP % 100;
			short defP;
			int defpRow = (defP = mapView.getEntryField8(units[activeUnit].stats[targetUnit][1], units[activeUnit].stats[targetUnit][2])) / 100;
			int defpCol = defP % 100;
			try {
				// A failed load only prints a message and leaves bg null. BattleScene is still
				// built with a null background array.
				bg = new Image[]{ResourceLoader.instance.loadImage(new StringBuffer("/bg/").append(atpCol).append(".bin").toString()), ResourceLoader.instance.loadImage(new StringBuffer("/bg/").append(atpRow).append(".bin").toString()), ResourceLoader.instance.loadImage(new StringBuffer("/bg/").append(defpCol).append(".bin").toString()), ResourceLoader.instance.loadImage(new StringBuffer("/bg/").append(defpRow).append(".bin").toString())};
			} catch (Exception e) {
				System.out.println("battle png error");
			}
			int[] animIds = new int[]{spriteData.stats[units[currentUnit].stats[attackerIndex][0]][9], spriteData.stats[units[activeUnit].stats[targetUnit][0]][9], spriteData.stats[units[activeUnit].stats[defenderSecond][0]][9]};
			int[] majia = new int[]{0, input.codes[stageIndex][20], input.codes[stageIndex][16] == -1 ? (int) input.codes[stageIndex][21] : -1, -1, 0, -1, -1};
			int[] atkMajia = new int[]{-1, -1, 0, -1, -1};
			int[] skillMajia = new int[]{input.codes[stageIndex][7] == 0 ? -1 : (int) input.codes[stageIndex][17], -1, -1};
			int[] tempmajia = new int[]{input.codes[stageIndex][21], 0, 0};
			try {
				// Only IOException is caught here. An out-of-range index into namesB would still
				// propagate.
				atkPngs = new Image[]{ResourceLoader.instance.loadImage(new StringBuffer().append(spriteData.namesB[units[currentUnit].stats[attackerIndex][46]]).toString()), ResourceLoader.instance.loadImage(new StringBuffer().append(spriteData.namesB[units[activeUnit].stats[defenderSecond][46]]).toString())};
			} catch (IOException ex) {
				ex.printStackTrace();
				System.out.println("JS - img -error");
			}
			int[] atkMajiaLevels = new int[]{0, 0, 0, 1, 1, 1, 0};
			String demage[];
			// Both branches build the same name list except the last entry, which is namesGrid
			// column 0 for the attacker when the defender falls and column 1 otherwise. Index
			// order in demage is positional for BattleScene.
			if (isDefeated(units[activeUnit].stats[defenderSecond][8], damage[0])) {
				// Script codes 23 and 24 are name indices where a negative value means no name,
				// giving a null entry.
				demage = new String[]{spriteData.namesGrid[units[currentUnit].stats[attackerIndex][45]][4], input.codes[stageIndex][23] < 0 ? null : input.names[input.codes[stageIndex][23]], input.codes[stageIndex][24] < 0 ? null : input.names[input.codes[stageIndex][24]], spriteData.namesGrid[units[activeUnit].stats[defenderSecond][45]][1], spriteData.namesGrid[units[activeUnit].stats[defenderSecond][45]][0], spriteData.namesGrid[units[activeUnit].stats[defenderSecond][45]][4], spriteData.namesGrid[units[currentUnit].stats[attackerIndex][45]][0]};
				attackResult = calcStatBonus(-1, -1, -1, -1, false, true);
			} else {
				demage = new String[]{spriteData.namesGrid[units[currentUnit].stats[attackerIndex][45]][4], input.codes[stageIndex][23] < 0 ? null : input.names[input.codes[stageIndex][23]], input.codes[stageIndex][24] < 0 ? null : input.names[input.codes[stageIndex][24]], spriteData.namesGrid[units[activeUnit].stats[defenderSecond][45]][1], spriteData.namesGrid[units[activeUnit].stats[defenderSecond][45]][0], spriteData.namesGrid[units[activeUnit].stats[defenderSecond][45]][4], spriteData.namesGrid[units[currentUnit].stats[attackerIndex][45]][1]};
				attackResult = calcStatBonus(-1, -1, -1, -1, false, false);
			}
			int[] views = new int[]{1, 1};
			battleScene = new BattleScene(ids1, ids2, ids3, ids4, score1, score2, bg, animIds, majia, atkMajia, skillMajia, tempmajia, atkPngs, atkMajiaLevels, demage, 0, null, null, null, null, null, -1, null, views);
			battleScene.start();
			return;
		}
		// Mode 1 is used when script code 7 is 0 and mode 2 otherwise. The damage and cooldowns
		// arrays are passed in for the sequence to use.
		attackResult = battleEngine.begin(currentUnit, attackerIndex, activeUnit, targetUnit, defenderSecond, input.codes[stageIndex][7] == 0 ? 1 : 2, -1, damage, cooldowns, 6);
		// A unit whose tileData is 2 always gets a zeroed attack result, whatever the sequence
		// returned.
		if (tileData[currentUnit] == 2) {
			attackResult[0] = 0;
			attackResult[1] = 0;
		}
	}

	/**
	 * Variant of prepareBattle where the defender is targetUnit throughout. It adds a digit
	 * mini-game and a secondary value carryGold, and always builds a BattleScene without checking
	 * setting 2.
	 */
	private void prepareBattleAlt() {
		Image bgA = null;
		Image bgB = null;
		Image bgC = null;
		Image bgD = null;
		Image animImg1 = null;
		Image animImg2 = null;
		Image animImg3 = null;
		Image animImg4 = null;
		Image majiaImg1 = null;
		Image majiaImg2 = null;
		Image majiaImg3 = null;
		Image majiaImg4 = null;
		Image[] bg = null;
		Image majiaImg5 = null;
		Image majiaImg6 = null;
		Image majiaImg7 = null;
		Image majiaImg8 = null;
		Image majiaImg9 = null;
		Image[] atkPngs = null;
		Image eye = null;
		Image eyeWhite = null;
		Image eye1 = null;
		Image btnHpBg = null;
		Image par[] = null;
		Image hpgd1[] = null;
		Image par1[] = null;
		Image explodeImgs[] = null;
		int attackerId = units[currentUnit].stats[attackerIndex][7];
		int atkBase = combat.evaluate(new int[]{spriteData.ids[4], attackerId, 4});
		int atkFleet = combat.evaluate(new int[]{spriteData.ids[5], attackerId, 5});
		int defenderId = units[activeUnit].stats[targetUnit][7];
		int defTurnFleet = combat.evaluate(new int[]{spriteData.ids[4], defenderId, 4});
		int defBase = combat.evaluate(new int[]{spriteData.ids[5], defenderId, 5});
		combat.compute((byte) 42, new int[]{units[currentUnit].stats[attackerIndex][12], atkBase, input.codes[stageIndex][12], 0, units[currentUnit].stats[attackerIndex][13], atkFleet, mapView.getEntryField4(units[currentUnit].stats[attackerIndex][1], units[currentUnit].stats[attackerIndex][2]), 0, units[activeUnit].stats[targetUnit][12], defTurnFleet, 0, 0, units[activeUnit].stats[targetUnit][13], defBase, mapView.getEntryField4(units[activeUnit].stats[targetUnit][1], units[activeUnit].stats[targetUnit][2]), 0, 50});
		int defPrimary = combat.evaluate(new int[]{spriteData.ids[2], attackerId, 2});
		int defSecondary = combat.evaluate(new int[]{spriteData.ids[3], defenderId, 3});
		int att_gengd = (int) ((long) input.codes[stageIndex][2] + randomLong() % (long) (input.codes[stageIndex][3] - input.codes[stageIndex][2]));
		int[] damage = combat.compute((byte) 40, new int[]{att_gengd, units[currentUnit].stats[attackerIndex][10], 0, defPrimary, 1, 0, units[activeUnit].stats[targetUnit][11], mapView.getEntryField3(units[activeUnit].stats[targetUnit][1], units[activeUnit].stats[targetUnit][2]), defSecondary, 1});
		// carryGold is 120% of the base damage using integer math. For example, a damage of 25
		// gives 25*120/100 = 30.
		carryGold = damage[0] * 120 / 100;
		int[] anawson = new int[]{4, -1};
		int realDamage = damage[0];
		int[] resultHealth = new int[]{-1, damage[0], carryGold};
		int[] physical = new int[]{units[currentUnit].stats[attackerIndex][22], units[activeUnit].stats[targetUnit][22], 1};
		int[] hit = new int[]{units[currentUnit].stats[attackerIndex][23], units[activeUnit].stats[targetUnit][23], 1};
		attackTargets[activeUnit] = units[activeUnit].stats[targetUnit][8] - realDamage > 0 ? units[activeUnit].stats[targetUnit][8] - realDamage : 0;
		// ree is the target's stat 8 after the larger carryGold amount, floored at 0. It is shown
		// as the third bar row.
		int ree = units[activeUnit].stats[targetUnit][8] - carryGold > 0 ? units[activeUnit].stats[targetUnit][8] - carryGold : 0;
		// 设定战斗血条
		int[][] score1 = new int[][]{
				{units[currentUnit].stats[attackerIndex][8], units[currentUnit].stats[attackerIndex][8]},
				{units[activeUnit].stats[targetUnit][8], attackTargets[activeUnit]},
				{ree},
				{0, 0}
		};
		// As in prepareBattle, the remaining value is captured in score1 first, then replaced by
		// the raw damage.
		attackTargets[activeUnit] = realDamage;
		int weaponRange = input.codes[stageIndex][10];
		if (weaponRange < 0) {
			weaponRange = 0;
		}
		cooldowns[currentUnit] = (short) weaponRange;
		// 设定战斗能量条
		int[][] score2 = new int[][]{
				{units[currentUnit].stats[attackerIndex][9], units[currentUnit].stats[attackerIndex][9] - (short) weaponRange},
				{units[activeUnit].stats[targetUnit][9], units[activeUnit].stats[targetUnit][9]},
				{0, 0}
		};
		short attP;
		int atpRow = (attP = mapView.getEntryField8(units[currentUnit].stats[attackerIndex][1], units[currentUnit].stats[attackerIndex][2])) / 100;
		int atpCol = attP % 100;
		short defP;
		int defpRow = (defP = mapView.getEntryField8(units[activeUnit].stats[targetUnit][1], units[activeUnit].stats[targetUnit][2])) / 100;
		int defpCol = defP % 100;
		try {
			bg = new Image[]{ResourceLoader.instance.loadImage(new StringBuffer("/bg/").append(atpCol).append(".bin").toString()), ResourceLoader.instance.loadImage(new StringBuffer("/bg/").append(atpRow).append(".bin").toString()), ResourceLoader.instance.loadImage(new StringBuffer("/bg/").append(defpCol).append(".bin").toString()), ResourceLoader.instance.loadImage(new StringBuffer("/bg/").append(defpRow).append(".bin").toString())};
		} catch (Exception e) {
			System.out.println("battle png error");
		}
		int[] animIds = new int[]{spriteData.stats[units[currentUnit].stats[attackerIndex][0]][9], spriteData.stats[units[activeUnit].stats[targetUnit][0]][9], 0};
		int[] majia = new int[]{0, input.codes[stageIndex][27], input.codes[stageIndex][16] == -1 ? (int) input.codes[stageIndex][21] : -1, -1, 0, input.codes[stageIndex][20], input.codes[stageIndex][28]};
		int[] atkMajia = new int[]{-1, -1, 0, -1, -1};
		int[] skillMajia = new int[]{input.codes[stageIndex][16] == -1 ? -1 : (int) input.codes[stageIndex][21], -1, input.codes[stageIndex][16] == -1 ? -1 : (int) input.codes[stageIndex][23]};
		int[] tempmajia = new int[]{input.codes[stageIndex][22], -1, input.codes[stageIndex][28]};
		try {
			atkPngs = new Image[]{ResourceLoader.instance.loadImage(new StringBuffer().append(spriteData.namesB[units[currentUnit].stats[attackerIndex][46]]).toString()), ResourceLoader.instance.loadImage(new StringBuffer().append(spriteData.namesB[units[activeUnit].stats[targetUnit][46]]).toString())};
		} catch (IOException ex) {
			ex.printStackTrace();
			System.out.println("JS - img -error");
		}
		int[] atkMajiaLevels = new int[]{0, 0, 0, 1, 1, 1, 0};
		String demage[];
		if (isDefeated(units[activeUnit].stats[targetUnit][8], damage[0])) {
			demage = new String[]{spriteData.namesGrid[units[currentUnit].stats[attackerIndex][45]][4], input.codes[stageIndex][23] < 0 ? null : input.names[input.codes[stageIndex][23]], input.codes[stageIndex][24] < 0 ? null : input.names[input.codes[stageIndex][24]], spriteData.namesGrid[units[activeUnit].stats[targetUnit][45]][0], spriteData.namesGrid[units[activeUnit].stats[targetUnit][45]][1], spriteData.namesGrid[units[activeUnit].stats[targetUnit][45]][4], spriteData.namesGrid[units[currentUnit].stats[attackerIndex][45]][0]};
			attackResult = calcStatBonus(-1, -1, activeUnit, targetUnit, false, true);
		} else {
			demage = new String[]{spriteData.namesGrid[units[currentUnit].stats[attackerIndex][45]][4], input.codes[stageIndex][23] < 0 ? null : input.names[input.codes[stageIndex][23]], input.codes[stageIndex][24] < 0 ? null : input.names[input.codes[stageIndex][24]], spriteData.namesGrid[units[activeUnit].stats[targetUnit][45]][0], spriteData.namesGrid[units[activeUnit].stats[targetUnit][45]][1], spriteData.namesGrid[units[activeUnit].stats[targetUnit][45]][4], spriteData.namesGrid[units[currentUnit].stats[attackerIndex][45]][1]};
			attackResult = calcStatBonus(-1, -1, activeUnit, targetUnit, false, false);
		}
		// Ten digit images in two styles: /lzn/0N.bin and /lzn/N.bin for N from 0 to 9.
		Image par2[][] = new Image[10][2];
		for (byte i6 = 0; i6 < 10; i6++) {
			try {
				par2[i6][0] = ResourceLoader.instance.loadImage(new StringBuffer("/lzn/0").append(i6).append(".bin").toString());
				par2[i6][1] = ResourceLoader.instance.loadImage(new StringBuffer("/lzn/").append(i6).append(".bin").toString());
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		Image par3[] = new Image[3];
		for (byte i6 = 0; i6 < 3; i6++) {
			try {
				par3[i6] = ResourceLoader.instance.loadImage(new StringBuffer("/lzn/f").append(i6).append(".bin").toString());
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		int atkMajiaLevel[] = new int[]{0, 0, 1, 1, 2, 2};
		// numLzn is a shared rect table from the script data, not a copy, so the digits written
		// below persist in input.rects.
		int numLzn[][] = input.rects[input.codes[stageIndex][29]];
		int tmpidn[] = null;
		// 随机生成 0-9 的数字，重复时重新生成
		for (int i7 = 0; i7 < numLzn.length; i7++) {
			tmpidn = new int[numLzn.length];
			for (int i8 = 0; i8 < tmpidn.length; i8++) {
				tmpidn[i8] = -1;
			}
			for (int i8 = 0; i8 < numLzn[i7].length; i8++) {
				// The unsigned shift gives a non-negative int, so the modulo result stays within
				// 0..9.
				numLzn[i8][0] = (new Random().nextInt() >>> 1) % 10;
				for (int i9 = 0; i9 < tmpidn.length; i9++) {
					if (numLzn[i8][0] == tmpidn[i9]) {
						i8--;
						break;
					}
				}
				tmpidn[i8] = numLzn[i8][0];
			}
		}
		Image par4[] = new Image[2];
		try {
			par4[0] = ResourceLoader.instance.loadImage("/interface/cao1.bin");
			par4[1] = ResourceLoader.instance.loadImage("/interface/cao2.bin");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		Image[] expOut = new Image[3];
		for (byte i9 = 0; i9 < 3; i9++) {
			try {
				expOut[i9] = ResourceLoader.instance.loadImage(new StringBuffer("/boom/").append(i9).append(".bin").toString());
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		int[] ids2 = new int[]{1, 1};
		// The value 10000 and the extra image sets are positional arguments specific to this
		// alternate scene.
		battleScene = new BattleScene(anawson, resultHealth, physical, hit, score1, score2, bg, animIds, majia, atkMajia, skillMajia, tempmajia, atkPngs, atkMajiaLevels, demage, 0, par2, par3, atkMajiaLevel, numLzn, par4, 10000, expOut, ids2);
		battleScene.start();
	}

	private void clearMarks() {
		for (int i = 0; i < marks.length; i++) {
			marks[i] = -1;
		}
	}

	/**
	 * Both arrays are sized by cursor only on first use. A later change to cursor does not resize
	 * them.
	 */
	private void resetDamage() {
		if (attackTargets == null) {
			attackTargets = new int[cursor];
		}
		for (int i = 0; i < attackTargets.length; i++) {
			attackTargets[i] = 0;
		}
	}

	private void resetAttackResult() {
		if (attackResult == null) {
			attackResult = new int[2];
		}
		attackResult[0] = 0;
		attackResult[1] = 0;
	}

	private void resetScores() {
		if (cooldowns == null) {
			cooldowns = new int[cursor];
		}
		for (int i = 0; i < cooldowns.length; i++) {
			cooldowns[i] = 0;
		}
	}

	/**
	 * Selects the first of the 30 slots that is occupied (stat 0 not -1) and not in state 3, then
	 * centers the map on it. Returns true only when no such slot exists.
	 */
	private boolean advanceToNextUnit() {
		clearFlag();
		for (int n = 0; n < 30; n++) {
			if (units[currentUnit].stats[n][0] != -1 && units[currentUnit].stats[n][16] != 3) {
				attackerIndex = (byte) n;
				mapView.centerView(units[currentUnit].stats[attackerIndex][1], units[currentUnit].stats[attackerIndex][2]);
				return false;
			}
		}
		return true;
	}

	private boolean endTurn() {
		loadBattleData(false);
		return true;
	}

	private boolean setUnitState(int x, int y) {
		tileData[x] = (byte) y;
		return true;
	}

	/**
	 * Uses the last queued action: element 1 is the target unit, element 2 is the source unit, and
	 * element 3 being -1 selects the default transfer. Otherwise the action returns without moving
	 * anything.
	 */
	private boolean spawnSummons() {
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
			// Copies source slots 0 to 14 into target slots 15 to 29 and marks each source slot
			// empty. The map cell is re-pointed using the source slot's coordinates, which are
			// still intact after the copy.
			for (int i = 0; i < 15; i++) {
				if (units[summonerSource].stats[i][0] != -1) {
					System.arraycopy(units[summonerSource].stats[i], 0, units[summonerTarget].stats[15 + i], 0, units[summonerSource].stats[i].length);
					units[summonerSource].stats[i][0] = -1;
					tryAction(summonerTarget, true);
					mapView.setCellPacked(units[summonerSource].stats[i][1], units[summonerSource].stats[i][2], summonerTarget, 15 + i);
				}
			}
			// The source unit is left with no delay and no remaining actions.
			frameDelays[summonerSource] = 0;
			actionCounts[summonerSource] = 0;
			return true;
		}
		return true;
	}

	/**
	 * Lines are separated by '^' and drawn 18 pixels apart, each centered on centerX. Text with no
	 * '^' draws one line, and a trailing '^' draws an empty last line. animStep is left at the Y
	 * of the last line drawn.
	 */
	private void drawMultilineText(Graphics g, int centerX, int startY, String text) {
		int lineHeight = 18;
		int currentY = startY;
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
			animStep = startY + lineCount * lineHeight;
			g.drawString(line, centerX, animStep, Graphics.TOP | Graphics.HCENTER);
			lineCount++;
		} while (lineEnd != -1);
	}

	private void loadIntroImages() {
		if (GameState.settings[2] == 1) {
			try {
				Image[] imgs = new Image[3];
				for (int i = 0; i < imgs.length; i++) {
					// Loads three images whose numeric names start at 10170005.
					imgs[i] = ResourceLoader.instance.loadImage(new StringBuffer("/").append(10170000 + i + 5).append(".bin").toString());
				}
				battleEngine = new BattleSequence(units, imgs, null);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
}
