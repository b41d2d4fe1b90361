import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends Canvas implements Runnable {

    public int[] attackResult,
            cooldowns,
            attackTargets;
    private byte activeUnit,
            targetUnit;
    private int defenderSlot,
            stageIndex;
    public Unit[] units;
    public BattleScene battleScene;
    public Image[] unitImages;
    public int[] tileTypes;
    public int[] frameDelays;
    public int[] attackValues;
    public BattleSequence battleEngine;
    public StatCalc combat;
    public String infoText;
    public int cursor;
    public int battleTick;
    public SpriteData spriteData;
    private int randomSeed;
    public ScriptData input;
    public MapView mapView;
    public byte[] tileData;
    public byte currentUnit;
    public byte attackerIndex;
    public byte subState;
    public byte menuState;
    public byte[] slotFlags;

    /**
     * Builds and starts one attack between units[currentUnit] (attacker, stats row attackerIndex)
     * and units[activeUnit] (defender, row targetUnit). It fills cooldowns, attackTargets and
     * attackResult for both, and either shows a BattleScene or hands off to battleEngine. Stat
     * column 8 is read as HP and 9 as MP, as the HP and MP rows below show.
     */
    private void setupBattle() {
        Image[] bgImages = null;
        Image[] portraitImages = null;

        // modifiers from stats 4 and 5 of attacker and defender
        int chanceA = combat.evaluate(new int[]{spriteData.ids[4], units[currentUnit].stats[attackerIndex][7], 4});
        int chanceB = combat.evaluate(new int[]{spriteData.ids[5], units[currentUnit].stats[attackerIndex][7], 5});
        int chanceC = combat.evaluate(new int[]{spriteData.ids[4], units[activeUnit].stats[targetUnit][7], 4});
        int chanceD = combat.evaluate(new int[]{spriteData.ids[5], units[activeUnit].stats[targetUnit][7], 5});

        // Code 42 takes attacker values then defender values in matching groups of eight ending in
        // 0, plus a trailing 52; index 1 of the result drives the counter roll.
        int[] combatMods = combat.compute((byte) 42,
                new int[]{units[currentUnit].stats[attackerIndex][12], chanceA, input.codes[stageIndex][12],
                        0, units[currentUnit].stats[attackerIndex][13], chanceB,
                        mapView.getEntryField4(units[currentUnit].stats[attackerIndex][1],
                                units[currentUnit].stats[attackerIndex][2]),
                        0, units[activeUnit].stats[targetUnit][12], chanceC,
                        input.codes[defenderSlot][12], 0, units[activeUnit].stats[targetUnit][13], chanceD,
                        mapView.getEntryField4(units[activeUnit].stats[targetUnit][1],
                                units[activeUnit].stats[targetUnit][2]),
                        0, 52});

        int melee = combat.evaluate(new int[]{spriteData.ids[2], units[currentUnit].stats[attackerIndex][7], 2});
        int rangeAttacker = combat.evaluate(new int[]{spriteData.ids[3], units[activeUnit].stats[targetUnit][7], 3});
        // Seed lies in [codes[stageIndex][2], codes[stageIndex][3]) from the clock; e.g. low 10,
        // high 16 and a time ending in 1003 gives 10 + 1003 % 6 = 15. Equal low and high would
        // divide by zero.
        int rngSeed = (int) (input.codes[stageIndex][2]
                + BattleCanvas.safeTimeMillis() % (input.codes[stageIndex][3] - input.codes[stageIndex][2]));

        // Code 40 takes five values per side: seed or 0, stat 10 or 11, a map field, an evaluated
        // modifier and 1; index 0 of the result is the damage.
        int[] hitRoll = combat.compute((byte) 40,
                new int[]{rngSeed,
                        units[currentUnit].stats[attackerIndex][10],
                        mapView.getEntryField3(units[currentUnit].stats[attackerIndex][1],
                                units[currentUnit].stats[attackerIndex][2]),
                        melee, 1, 0, units[activeUnit].stats[targetUnit][11],
                        mapView.getEntryField3(units[activeUnit].stats[targetUnit][1],
                                units[activeUnit].stats[targetUnit][2]),
                        rangeAttacker, 1});

        // Negative costs are floored to zero so the MP rows below never show MP going up.
        short costA = input.codes[stageIndex][10] < 0 ? (short) 0 : input.codes[stageIndex][10];
        short costB = input.codes[defenderSlot][10] < 0 ? (short) 0 : input.codes[defenderSlot][10];
        cooldowns[currentUnit] = costA;
        cooldowns[activeUnit] = costB;

        // combatMods[1] is the counterattack chance; only on success does the defender get its own
        // hit roll.
        if (BattleCanvas.rollChance(combatMods[1])) {
            // the defender strikes back
            int counterMelee = combat.evaluate(
                    new int[]{spriteData.ids[2], units[currentUnit].stats[attackerIndex][7], 2});
            int counterRange = combat.evaluate(
                    new int[]{spriteData.ids[3], units[activeUnit].stats[targetUnit][7], 3});
            // Same clock-based spread as the attacker seed, but from the defender slot's range in
            // codes[defenderSlot][2] and [3].
            int counterSeed = (int) (input.codes[defenderSlot][2]
                    + BattleCanvas.safeTimeMillis() % (input.codes[defenderSlot][3] - input.codes[defenderSlot][2]));
            // Unlike the first roll, the counter's attacker terrain slot is fixed at 0.
            int[] counterRoll = combat.compute((byte) 40,
                    new int[]{counterSeed,
                            units[activeUnit].stats[targetUnit][10],
                            0,
                            counterMelee, 1, 0, units[currentUnit].stats[attackerIndex][11],
                            mapView.getEntryField3(units[currentUnit].stats[attackerIndex][1],
                                    units[currentUnit].stats[attackerIndex][2]),
                            counterRange, 1});
            // strikes[0] is damage to the defender, strikes[1] damage to the attacker; the engine
            // and the knockout checks read them in this order.
            int[] strikes = new int[]{hitRoll[0], counterRoll[0]};
            // With gameFlags[2] at zero the animated battle scene runs and this method returns;
            // otherwise the battle engine resolves the exchange directly.
            if (GameState.gameFlags[2] == 0) {
                int[] enemies = new int[]{-1, 2};
                // Cross-indexed with enemies: entry 0 pairs with the attacker's damage taken,
                // entry 1 with the defender's.
                int[] minValue = new int[]{counterRoll[0], hitRoll[0]};
                int[] allegiances = new int[]{units[currentUnit].stats[attackerIndex][22],
                        units[activeUnit].stats[targetUnit][22], 1};
                int[] affinities = new int[]{units[currentUnit].stats[attackerIndex][23],
                        units[activeUnit].stats[targetUnit][23], 1};
                // Post-battle HP for the attacker, clamped at zero; e.g. HP 7 hit for 9 shows 0.
                // The slot is reused as a damage value below, so this value only lives on inside
                // hpRows.
                attackTargets[currentUnit] = units[currentUnit].stats[attackerIndex][8] - counterRoll[0] <= 0 ? 0
                        : units[currentUnit].stats[attackerIndex][8] - counterRoll[0];
                attackTargets[activeUnit] = units[activeUnit].stats[targetUnit][8] - hitRoll[0] <= 0 ? 0
                        : units[activeUnit].stats[targetUnit][8] - hitRoll[0];
                int[][] hpRows = new int[][]{
                        {units[currentUnit].stats[attackerIndex][8], attackTargets[currentUnit], 1},
                        {units[activeUnit].stats[targetUnit][8], attackTargets[activeUnit]}, new int[1],
                        new int[2]};
                // From here attackTargets holds the damage each side takes, overwriting the
                // remaining HP stored above; hpRows already captured those values.
                attackTargets[currentUnit] = counterRoll[0];
                attackTargets[activeUnit] = hitRoll[0];
                int[][] mpRows = new int[][]{
                        {units[currentUnit].stats[attackerIndex][9], units[currentUnit].stats[attackerIndex][9] - costA},
                        {units[activeUnit].stats[targetUnit][9], units[activeUnit].stats[targetUnit][9] - costB},
                        new int[2]};
                short mapCellA = mapView.getEntryField8(units[currentUnit].stats[attackerIndex][1],
                        units[currentUnit].stats[attackerIndex][2]);
                // Each map cell packs two background ids as hundreds and remainder; e.g. 1204
                // loads /bg/4.bin first, then /bg/12.bin.
                int cellHi = mapCellA / 100, cellLo = mapCellA % 100;
                short mapCellB = mapView.getEntryField8(units[activeUnit].stats[targetUnit][1],
                        units[activeUnit].stats[targetUnit][2]);
                int cellHiB = mapCellB / 100, cellLoB = mapCellB % 100;
                // A failed background load only logs; bgImages stays null and is handed to
                // BattleScene as is.
                try {
                    bgImages = new Image[]{ResourceLoader.instance.loadImage("/bg/" + cellLo + ".bin"),
                            ResourceLoader.instance.loadImage("/bg/" + cellHi + ".bin"),
                            ResourceLoader.instance.loadImage("/bg/" + cellLoB + ".bin"),
                            ResourceLoader.instance.loadImage("/bg/" + cellHiB + ".bin")};
                } catch (Exception e) {
                    System.out.println("battle png error");
                }
                int[] portraitIds = new int[]{spriteData.stats[units[currentUnit].stats[attackerIndex][0]][9],
                        spriteData.stats[units[activeUnit].stats[targetUnit][0]][9]};
                int[] bonusConfigA = new int[]{0,
                        input.codes[stageIndex][20], input.codes[stageIndex][16] == -1 ? input.codes[stageIndex][21] : -1,
                        -1, 0, -1, -1};
                int[] bonusConfigB = new int[]{-1, -1, 0,
                        input.codes[defenderSlot][20],
                        input.codes[defenderSlot][16] == -1 ? input.codes[defenderSlot][21] : -1};
                int[] unitBonuses = new int[]{input.codes[stageIndex][7] == 0 ? -1 : input.codes[stageIndex][17],
                        input.codes[defenderSlot][7] == 0 ? -1 : input.codes[defenderSlot][17], -1};
                int[] bonusSkills = new int[]{input.codes[stageIndex][21], input.codes[defenderSlot][21], -1};
                // Portraits are loaded by names in namesB; on IOException portraitImages stays
                // null and the scene is built without them.
                try {
                    portraitImages = new Image[]{ResourceLoader.instance.loadImage("" + spriteData.namesB[units[currentUnit].stats[attackerIndex][46]]),
                            ResourceLoader.instance.loadImage("" + spriteData.namesB[units[activeUnit].stats[targetUnit][46]])};
                } catch (IOException e) {
                    System.out.println("JS - img -error");
                }
                int[] flags = new int[]{0, 0, 0, 1, 1, 1, 0};
                String[] names = new String[7];
                names[0] = spriteData.namesGrid[units[currentUnit].stats[attackerIndex][45]][4];
                names[3] = spriteData.namesGrid[units[activeUnit].stats[targetUnit][45]][1];
                names[4] = spriteData.namesGrid[units[activeUnit].stats[targetUnit][45]][0];
                names[5] = spriteData.namesGrid[units[activeUnit].stats[targetUnit][45]][4];
                // The first strike is checked before the counter, so a defender knocked out here
                // never lands its counter in the result.
                if (BattleCanvas.isAtOrBelow(units[activeUnit].stats[targetUnit][8], strikes[0])) {
                    // the defender falls to the first strike
                    attackTargets[currentUnit] = 0;
                    names[6] = spriteData.namesGrid[units[currentUnit].stats[attackerIndex][45]][0];
                    // The last two flags tell calcStatBonus which side fell: attacker fell,
                    // defender fell.
                    attackResult = calcStatBonus(currentUnit, attackerIndex, activeUnit, targetUnit, false, true);
                } else if (BattleCanvas.isAtOrBelow(units[currentUnit].stats[attackerIndex][8], strikes[1])) {
                    // the attacker falls to the counterattack
                    names[6] = spriteData.namesGrid[units[currentUnit].stats[attackerIndex][45]][0];
                    attackResult = calcStatBonus(currentUnit, attackerIndex, activeUnit, targetUnit, true, false);
                } else {
                    names[6] = spriteData.namesGrid[units[currentUnit].stats[attackerIndex][45]][1];
                    attackResult = calcStatBonus(currentUnit, attackerIndex, activeUnit, targetUnit, false, false);
                }
                battleScene = new BattleScene(enemies, minValue, allegiances, affinities, hpRows, mpRows, bgImages, portraitIds, bonusConfigA, bonusConfigB, unitBonuses, bonusSkills, portraitImages, flags, names, 0, null, null, null, null, null, -1, null, new int[]{1, 1});
                battleScene.start();
                return;
            } else {
                // Last argument 4 marks an exchange with a counter; the no-counter branch passes
                // 5.
                attackResult = battleEngine.begin(currentUnit, attackerIndex, activeUnit, targetUnit, -1,
                        (input.codes[stageIndex][7] == 0 ? 1 : 2),
                        (input.codes[defenderSlot][7] == 0 ? 1 : 2), strikes, cooldowns, 4);
                // Units whose tileData is 2 get no bonus from the first result entry.
                if (tileData[currentUnit] == 2) {
                    attackResult[0] = 0;
                }
            }
        } else {
            // no counterattack
            int[] strikes = new int[]{hitRoll[0], 0};
            if (GameState.gameFlags[2] == 0) {
                int[] enemies = new int[]{1, 2};
                // -1 marks that the attacker takes no hit in the scene.
                int[] minValue = new int[]{-1, hitRoll[0]};
                int[] allegiances = new int[]{units[currentUnit].stats[attackerIndex][22],
                        units[activeUnit].stats[targetUnit][22], 1};
                int[] affinities = new int[]{units[currentUnit].stats[attackerIndex][23],
                        units[activeUnit].stats[targetUnit][23], 1};
                // Defender's remaining HP, floored at zero, captured into hpRows before the slot
                // is reused for the damage amount.
                attackTargets[activeUnit] = units[activeUnit].stats[targetUnit][8] - hitRoll[0] <= 0 ? 0
                        : units[activeUnit].stats[targetUnit][8] - hitRoll[0];
                int[][] hpRows = new int[][]{
                        {units[currentUnit].stats[attackerIndex][8], units[currentUnit].stats[attackerIndex][8]},
                        {units[activeUnit].stats[targetUnit][8], attackTargets[activeUnit]}, new int[1],
                        new int[2]};
                // Slot now holds damage dealt, replacing the remaining-HP value used for the
                // display row.
                attackTargets[activeUnit] = hitRoll[0];
                int[][] mpRows = new int[][]{
                        {units[currentUnit].stats[attackerIndex][9], units[currentUnit].stats[attackerIndex][9] - costA},
                        {units[activeUnit].stats[targetUnit][9], units[activeUnit].stats[targetUnit][9] - costB},
                        new int[2]};
                short mapCellA = mapView.getEntryField8(units[currentUnit].stats[attackerIndex][1],
                        units[currentUnit].stats[attackerIndex][2]);
                int cellHi = mapCellA / 100, cellLo = mapCellA % 100;
                short mapCellB = mapView.getEntryField8(units[activeUnit].stats[targetUnit][1],
                        units[activeUnit].stats[targetUnit][2]);
                int cellHiB = mapCellB / 100, cellLoB = mapCellB % 100;
                try {
                    bgImages = new Image[]{ResourceLoader.instance.loadImage("/bg/" + cellLo + ".bin"),
                            ResourceLoader.instance.loadImage("/bg/" + cellHi + ".bin"),
                            ResourceLoader.instance.loadImage("/bg/" + cellLoB + ".bin"),
                            ResourceLoader.instance.loadImage("/bg/" + cellHiB + ".bin")};
                } catch (Exception e) {
                    System.out.println("battle png error");
                }
                int[] portraitIds = new int[]{spriteData.stats[units[currentUnit].stats[attackerIndex][0]][9],
                        spriteData.stats[units[activeUnit].stats[targetUnit][0]][9]};
                int[] bonusConfigA = new int[]{0,
                        input.codes[stageIndex][20], input.codes[stageIndex][16] == -1 ? input.codes[stageIndex][21] : -1,
                        -1, 0, -1, -1};
                int[] bonusConfigB = new int[]{-1, -1, 0,
                        input.codes[defenderSlot][20],
                        input.codes[defenderSlot][16] == -1 ? input.codes[defenderSlot][22] : -1};
                int[] unitBonuses = new int[]{input.codes[stageIndex][7] == 0 ? -1 : input.codes[stageIndex][17],
                        input.codes[defenderSlot][7] == 0 ? -1 : input.codes[defenderSlot][17], -1};
                int[] bonusSkills = new int[]{input.codes[stageIndex][21], input.codes[defenderSlot][22], -1};
                try {
                    portraitImages = new Image[]{ResourceLoader.instance.loadImage("" + spriteData.namesB[units[currentUnit].stats[attackerIndex][46]]),
                            ResourceLoader.instance.loadImage("" + spriteData.namesB[units[activeUnit].stats[targetUnit][46]])};
                } catch (IOException e) {
                    System.out.println("JS - img -error");
                }
                int[] flags = new int[]{0, 0, 0, 1, 1, 1, 0};
                String[] names = new String[7];
                names[0] = spriteData.namesGrid[units[currentUnit].stats[attackerIndex][45]][4];
                names[3] = spriteData.namesGrid[units[activeUnit].stats[targetUnit][45]][1];
                names[4] = spriteData.namesGrid[units[activeUnit].stats[targetUnit][45]][0];
                names[5] = spriteData.namesGrid[units[activeUnit].stats[targetUnit][45]][4];
                if (BattleCanvas.isAtOrBelow(units[activeUnit].stats[targetUnit][8], hitRoll[0])) {
                    attackTargets[currentUnit] = 0;
                    names[6] = spriteData.namesGrid[units[currentUnit].stats[attackerIndex][45]][0];
                    // With no counter the attacker indices are passed as -1.
                    attackResult = calcStatBonus(-1, -1, activeUnit, targetUnit, false, true);
                } else {
                    names[6] = spriteData.namesGrid[units[currentUnit].stats[attackerIndex][45]][2];
                    attackResult = calcStatBonus(-1, -1, activeUnit, targetUnit, false, false);
                }
                battleScene = new BattleScene(enemies, minValue, allegiances, affinities, hpRows, mpRows, bgImages, portraitIds, bonusConfigA, bonusConfigB, unitBonuses, bonusSkills, portraitImages, flags, names, 0, null, null, null, null, null, -1, null, new int[]{1, 1});
                battleScene.start();
                return;
            } else {
                attackResult = battleEngine.begin(currentUnit, attackerIndex, activeUnit, targetUnit, -1,
                        (input.codes[stageIndex][7] == 0 ? 1 : 2),
                        (input.codes[defenderSlot][7] == 0 ? 1 : 2), strikes, cooldowns, 5);
                // Both result entries are cleared for units whose tileData is 2.
                if (tileData[currentUnit] == 2) {
                    attackResult[0] = 0;
                    attackResult[1] = 0;
                }
            }
        }
    }
}
