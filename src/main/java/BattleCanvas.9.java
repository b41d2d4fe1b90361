import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Battle canvas that sets up one attack between two units. The attacker is
 * units[currentUnit].stats[attackerIndex] and the defender is units[activeUnit].stats[targetUnit].
 * Stage parameters come from input.codes[stageIndex].
 */
public final class BattleCanvas extends Canvas implements Runnable {

    public Image[] unitImages;
    public ScriptData input;
    public Unit[] units;
    public int[] frameDelays;
    private int randomSeed;
    public int[] attackValues;
    private int stageIndex;
    public int[] tileTypes;
    public byte attackerIndex;
    public byte flag;
    public int battleTick;
    public byte currentUnit;
    public int[] attackTargets;
    public byte[] cellValues;
    public byte phase;
    public int cursor;
    public byte[] tileData;
    public SpriteData spriteData;
    private byte activeUnit;
    private byte targetUnit;
    public TileMap mapView;
    public int[] cooldowns;
    public int activeB;
    public int[] attackResult;
    public BattleScene battleScene;
    public StatCalc combat;
    public BattleSequence battleEngine;

    /**
     * Sets up an attack that skips the hit roll: compute 42 runs, but its result is ignored, so
     * the attack always goes on to damage. The flag bl feeds damageArgs[5]. It also leaves
     * sideFlags[1] at 0 when set, or -1 when clear. When GameState.flag[2] is 0, the exchange is
     * played as a BattleScene. Otherwise the battle engine resolves it directly with mode 1.
     */
    private void setupBattle(boolean bl) {
        Image[] backgrounds = null;
        Image[] portraits = null;
        // Each evaluate call takes a sprite id, the unit's stat 7, and the matching slot number.
        // Slot 4 is paired with ids[4], and the same holds for slots 5, 2 and 3.
        int[] attackerEvaArgs = new int[]{this.spriteData.ids[4], this.units[this.currentUnit].stats[this.attackerIndex][7], 4};
        int[] attackerFactorArgs = new int[]{this.spriteData.ids[5], this.units[this.currentUnit].stats[this.attackerIndex][7], 5};
        int[] defenderEvaArgs = new int[]{this.spriteData.ids[4], this.units[this.activeUnit].stats[this.targetUnit][7], 4};
        int[] defenderFactorArgs = new int[]{this.spriteData.ids[5], this.units[this.activeUnit].stats[this.targetUnit][7], 5};
        int attackerEva = this.combat.evaluate(attackerEvaArgs);
        int attackerFactor = this.combat.evaluate(attackerFactorArgs);
        int defenderEva = this.combat.evaluate(defenderEvaArgs);
        int defenderFactor = this.combat.evaluate(defenderFactorArgs);
        // The hit arguments place the attacker's stats 12 and 13, its evaluated values and its
        // terrain entry first. The defender's values follow in the same layout, with the stage's
        // codes[12] only on the attacker side.
        int[] hitArgs = new int[]{this.units[this.currentUnit].stats[this.attackerIndex][12], attackerEva, this.input.codes[this.stageIndex][12], 0, this.units[this.currentUnit].stats[this.attackerIndex][13], attackerFactor, this.mapView.getEntryField4(this.units[this.currentUnit].stats[this.attackerIndex][1], this.units[this.currentUnit].stats[this.attackerIndex][2]), 0, this.units[this.activeUnit].stats[this.targetUnit][12], defenderEva, 0, 0, this.units[this.activeUnit].stats[this.targetUnit][13], defenderFactor, this.mapView.getEntryField4(this.units[this.activeUnit].stats[this.targetUnit][1], this.units[this.activeUnit].stats[this.targetUnit][2]), 0, 50};
        // The final hit argument is 50 here and 51 in setupBattleAlt. That value is the only
        // difference between the two hit argument lists.
        this.combat.compute((byte)42, hitArgs);
        int[] attackerPowerArgs = new int[]{this.spriteData.ids[2], this.units[this.currentUnit].stats[this.attackerIndex][7], 2};
        int attackerPower = this.combat.evaluate(attackerPowerArgs);
        int[] defenderPowerArgs = new int[]{this.spriteData.ids[3], this.units[this.activeUnit].stats[this.targetUnit][7], 3};
        int defenderPower = this.combat.evaluate(defenderPowerArgs);
        // base value drawn between the stage's minimum (index 2) and maximum (index 3)
        long baseValue = this.input.codes[this.stageIndex][2] + safeTimeMillis() % (long)(this.input.codes[this.stageIndex][3] - this.input.codes[this.stageIndex][2]);
        // The defender's terrain value at damageArgs[7] comes from field 3. The attacker's slot 2
        // is 0 in this method.
        int[] damageArgs = new int[]{(int)baseValue, this.units[this.currentUnit].stats[this.attackerIndex][10], 0, attackerPower, 1, bl ? 1 : 0, this.units[this.activeUnit].stats[this.targetUnit][11], this.mapView.getEntryField3(this.units[this.activeUnit].stats[this.targetUnit][1], this.units[this.activeUnit].stats[this.targetUnit][2]), defenderPower, 1};
        int[] damage = this.combat.compute((byte)40, damageArgs);
        // A negative stage cost counts as 0. The cost is written to cooldowns before the branch,
        // so both the scene path and the engine path see it.
        short cost = this.input.codes[this.stageIndex][10] < 0 ? (short)0 : this.input.codes[this.stageIndex][10];
        this.cooldowns[this.currentUnit] = cost;
        // When flag[2] is 0, the attack is shown as an animated scene and the method returns
        // early. Otherwise, battleEngine.begin applies the result without a scene.
        if (GameState.flag[2] == 0) {
            int[] sideFlags = new int[2];
            sideFlags[0] = -1;
            if (!bl) {
                sideFlags[1] = -1;
            }
            // A value of -1 marks no number shown for the attacker. Only the defender's damage is
            // displayed.
            int[] shownDamage = new int[]{-1, damage[0]};
            int[] stat22Values = new int[]{this.units[this.currentUnit].stats[this.attackerIndex][22], this.units[this.activeUnit].stats[this.targetUnit][22], 1};
            int[] stat23Values = new int[]{this.units[this.currentUnit].stats[this.attackerIndex][23], this.units[this.activeUnit].stats[this.targetUnit][23], 1};
            // attackTargets[activeUnit] first holds the defender's HP after the hit, floored at 0,
            // so that hpValues below can read it. Line 71 then overwrites it with the raw damage.
            // Keep these three statements in this order, or the scene shows the wrong end HP. For
            // example, HP 30 and damage 45 give 0 here, and the slot then holds 45.
            this.attackTargets[this.activeUnit] = this.units[this.activeUnit].stats[this.targetUnit][8] - damage[0] <= 0 ? 0 : this.units[this.activeUnit].stats[this.targetUnit][8] - damage[0];
            // Each HP pair is a start and end value. The attacker's HP stays unchanged, and the
            // defender's HP goes from current to remaining.
            int[][] hpValues = new int[][]{new int[]{this.units[this.currentUnit].stats[this.attackerIndex][8], this.units[this.currentUnit].stats[this.attackerIndex][8]}, new int[]{this.units[this.activeUnit].stats[this.targetUnit][8], this.attackTargets[this.activeUnit]}, new int[1], new int[2]};
            this.attackTargets[this.activeUnit] = damage[0];
            // MP pairs show the attacker paying the stage cost and the defender unchanged. The
            // attacker's end value is not floored, so it can be negative if the cost exceeds the
            // current MP.
            int[][] mpValues = new int[][]{new int[]{this.units[this.currentUnit].stats[this.attackerIndex][9], this.units[this.currentUnit].stats[this.attackerIndex][9] - cost}, new int[]{this.units[this.activeUnit].stats[this.targetUnit][9], this.units[this.activeUnit].stats[this.targetUnit][9]}, new int[2]};
            short attackerTerrain = this.mapView.getEntryField8(this.units[this.currentUnit].stats[this.attackerIndex][1], this.units[this.currentUnit].stats[this.attackerIndex][2]);
            // The terrain entry packs two background numbers as high*100+low. For example, 1203
            // loads /bg/3.bin as the first image and /bg/12.bin as the second.
            int attackerBackHigh = attackerTerrain / 100;
            int attackerBackLow = attackerTerrain % 100;
            short defenderTerrain = this.mapView.getEntryField8(this.units[this.activeUnit].stats[this.targetUnit][1], this.units[this.activeUnit].stats[this.targetUnit][2]);
            int defenderBackHigh = defenderTerrain / 100;
            int defenderBackLow = defenderTerrain % 100;
            // If any background fails to load, the whole backgrounds array stays null. The scene
            // is still built with null.
            try {
                backgrounds = new Image[]{ResourceLoader.instance.loadImage(new StringBuffer("/bg/").append(attackerBackLow).append(".bin").toString()),
                        ResourceLoader.instance.loadImage(new StringBuffer("/bg/").append(attackerBackHigh).append(".bin").toString()),
                        ResourceLoader.instance.loadImage(new StringBuffer("/bg/").append(defenderBackLow).append(".bin").toString()),
                        ResourceLoader.instance.loadImage(new StringBuffer("/bg/").append(defenderBackHigh).append(".bin").toString())};
            }
            catch (Exception ex) {
                System.out.println("battle png error");
            }
            int[] spriteKinds = new int[]{this.spriteData.stats[this.units[this.currentUnit].stats[this.attackerIndex][0]][9], this.spriteData.stats[this.units[this.activeUnit].stats[this.targetUnit][0]][9]};
            // The sound at codes[21] is used only when codes[16] is -1. Otherwise this slot is -1.
            int[] effectParams = new int[]{0, this.input.codes[this.stageIndex][20], this.input.codes[this.stageIndex][16] == -1 ? this.input.codes[this.stageIndex][21] : -1, -1, 0, -1, -1};
            int[] effectTargets = new int[]{-1, -1, 0, -1, -1};
            // A stage with codes[7] equal to 0 has no skill effect, and -1 is passed. The same
            // test selects engine mode kind 1 instead of 2 below.
            int[] skillEffects = new int[]{this.input.codes[this.stageIndex][7] == 0 ? -1 : this.input.codes[this.stageIndex][17], -1, -1};
            int[] skillSounds = new int[]{this.input.codes[this.stageIndex][21], 0, 0};
            // A failed portrait load leaves portraits null, and the scene is still started.
            try {
                portraits = new Image[]{ResourceLoader.instance.loadImage(new StringBuffer().append(this.spriteData.namesB[this.units[this.currentUnit].stats[this.attackerIndex][46]]).toString()),
                        ResourceLoader.instance.loadImage(new StringBuffer().append(this.spriteData.namesB[this.units[this.activeUnit].stats[this.targetUnit][46]]).toString())};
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
            // A hit that brings the defender's HP to 0 or below picks the defeat captions. Their
            // last entry is the attacker's name field 0 instead of 1. It also asks calcStatBonus
            // with its final flag set to true.
            if (isAtOrBelow(this.units[this.activeUnit].stats[this.targetUnit][8], damage[0])) {
                // Caption slots 1 and 2 are null when the stage name index is negative.
                captions = new String[]{this.spriteData.namesGrid[this.units[this.currentUnit].stats[this.attackerIndex][45]][4], this.input.codes[this.stageIndex][23] < 0 ? null : this.input.names[this.input.codes[this.stageIndex][23]], this.input.codes[this.stageIndex][24] < 0 ? null : this.input.names[this.input.codes[this.stageIndex][24]], this.spriteData.namesGrid[this.units[this.activeUnit].stats[this.targetUnit][45]][1], this.spriteData.namesGrid[this.units[this.activeUnit].stats[this.targetUnit][45]][0], this.spriteData.namesGrid[this.units[this.activeUnit].stats[this.targetUnit][45]][4], this.spriteData.namesGrid[this.units[this.currentUnit].stats[this.attackerIndex][45]][0]};
                this.attackResult = this.calcStatBonus(-1, -1, this.activeUnit, this.targetUnit, false, true);
            } else {
                captions = new String[]{this.spriteData.namesGrid[this.units[this.currentUnit].stats[this.attackerIndex][45]][4], this.input.codes[this.stageIndex][23] < 0 ? null : this.input.names[this.input.codes[this.stageIndex][23]], this.input.codes[this.stageIndex][24] < 0 ? null : this.input.names[this.input.codes[this.stageIndex][24]], this.spriteData.namesGrid[this.units[this.activeUnit].stats[this.targetUnit][45]][1], this.spriteData.namesGrid[this.units[this.activeUnit].stats[this.targetUnit][45]][0], this.spriteData.namesGrid[this.units[this.activeUnit].stats[this.targetUnit][45]][4], this.spriteData.namesGrid[this.units[this.currentUnit].stats[this.attackerIndex][45]][1]};
                this.attackResult = this.calcStatBonus(-1, -1, this.activeUnit, this.targetUnit, false, false);
            }
            // Both scene modes are 1 on every path that builds a scene.
            int[] sceneModes = new int[]{1, 1};
            this.battleScene = new BattleScene(sideFlags, shownDamage, stat22Values, stat23Values, hpValues, mpValues, backgrounds, spriteKinds, effectParams, effectTargets, skillEffects, skillSounds, portraits, displayFlags, captions, 0, null, null, null, null, null, -1, null, sceneModes);
            this.battleScene.start();
            return;
        }
        this.attackResult = this.battleEngine.begin(this.currentUnit, this.attackerIndex, this.activeUnit, this.targetUnit, -1, this.input.codes[this.stageIndex][7] == 0 ? 1 : 2, -1, damage, this.cooldowns, 1);
        // When the attacker's tileData entry is 2, the first two attackResult entries are zeroed
        // after the engine has run.
        if (this.tileData[this.currentUnit] == 2) {
            this.attackResult[0] = 0;
            this.attackResult[1] = 0;
        }
    }

    /**
     * Sets up an attack that first rolls the hit chance from compute 42. On a hit, it follows the
     * same steps as setupBattle, with bl fixed to false. It also adds the attacker's terrain value
     * at damageArgs[2], where setupBattle passes 0. On a miss, the cost is still charged, no
     * damage is computed, and engine mode 3 is used instead of mode 2.
     */
    private void setupBattleAlt() {
        Image[] backgrounds = null;
        Image[] portraits = null;
        int[] attackerEvaArgs = new int[]{this.spriteData.ids[4], this.units[this.currentUnit].stats[this.attackerIndex][7], 4};
        int[] attackerFactorArgs = new int[]{this.spriteData.ids[5], this.units[this.currentUnit].stats[this.attackerIndex][7], 5};
        int[] defenderEvaArgs = new int[]{this.spriteData.ids[4], this.units[this.activeUnit].stats[this.targetUnit][7], 4};
        int[] defenderFactorArgs = new int[]{this.spriteData.ids[5], this.units[this.activeUnit].stats[this.targetUnit][7], 5};
        int attackerEva = this.combat.evaluate(attackerEvaArgs);
        int attackerFactor = this.combat.evaluate(attackerFactorArgs);
        int defenderEva = this.combat.evaluate(defenderEvaArgs);
        int defenderFactor = this.combat.evaluate(defenderFactorArgs);
        int[] hitArgs = new int[]{this.units[this.currentUnit].stats[this.attackerIndex][12], attackerEva, this.input.codes[this.stageIndex][12], 0, this.units[this.currentUnit].stats[this.attackerIndex][13], attackerFactor, this.mapView.getEntryField4(this.units[this.currentUnit].stats[this.attackerIndex][1], this.units[this.currentUnit].stats[this.attackerIndex][2]), 0, this.units[this.activeUnit].stats[this.targetUnit][12], defenderEva, 0, 0, this.units[this.activeUnit].stats[this.targetUnit][13], defenderFactor, this.mapView.getEntryField4(this.units[this.activeUnit].stats[this.targetUnit][1], this.units[this.activeUnit].stats[this.targetUnit][2]), 0, 51};
        // The first element of the compute 42 result is the chance passed to rollChance. Only a
        // successful roll computes damage.
        if (rollChance(this.combat.compute((byte)42, hitArgs)[0])) {
            int[] attackerPowerArgs = new int[]{this.spriteData.ids[2], this.units[this.currentUnit].stats[this.attackerIndex][7], 2};
            int attackerPower = this.combat.evaluate(attackerPowerArgs);
            int[] defenderPowerArgs = new int[]{this.spriteData.ids[3], this.units[this.activeUnit].stats[this.targetUnit][7], 3};
            int defenderPower = this.combat.evaluate(defenderPowerArgs);
            // base value drawn between the stage's minimum (index 2) and maximum (index 3)
            long baseValue = this.input.codes[this.stageIndex][2] + safeTimeMillis() % (long)(this.input.codes[this.stageIndex][3] - this.input.codes[this.stageIndex][2]);
            int[] damageArgs = new int[]{(int)baseValue, this.units[this.currentUnit].stats[this.attackerIndex][10], this.mapView.getEntryField3(this.units[this.currentUnit].stats[this.attackerIndex][1], this.units[this.currentUnit].stats[this.attackerIndex][2]), attackerPower, 1, 0, this.units[this.activeUnit].stats[this.targetUnit][11], this.mapView.getEntryField3(this.units[this.activeUnit].stats[this.targetUnit][1], this.units[this.activeUnit].stats[this.targetUnit][2]), defenderPower, 1};
            int[] damage = this.combat.compute((byte)40, damageArgs);
            short cost = this.input.codes[this.stageIndex][10] < 0 ? (short)0 : this.input.codes[this.stageIndex][10];
            this.cooldowns[this.currentUnit] = cost;
            if (GameState.flag[2] == 0) {
                int[] sideFlags = new int[]{-1, -1};
                int[] shownDamage = new int[]{-1, damage[0]};
                int[] stat22Values = new int[]{this.units[this.currentUnit].stats[this.attackerIndex][22], this.units[this.activeUnit].stats[this.targetUnit][22], 1};
                int[] stat23Values = new int[]{this.units[this.currentUnit].stats[this.attackerIndex][23], this.units[this.activeUnit].stats[this.targetUnit][23], 1};
                this.attackTargets[this.activeUnit] = this.units[this.activeUnit].stats[this.targetUnit][8] - damage[0] <= 0 ? 0 : this.units[this.activeUnit].stats[this.targetUnit][8] - damage[0];
                int[][] hpValues = new int[][]{new int[]{this.units[this.currentUnit].stats[this.attackerIndex][8], this.units[this.currentUnit].stats[this.attackerIndex][8]}, new int[]{this.units[this.activeUnit].stats[this.targetUnit][8], this.attackTargets[this.activeUnit]}, new int[1], new int[2]};
                // Same order as in setupBattle. The slot holds the floored remaining HP while
                // hpValues is built, then it holds the damage dealt.
                this.attackTargets[this.activeUnit] = damage[0];
                int[][] mpValues = new int[][]{new int[]{this.units[this.currentUnit].stats[this.attackerIndex][9], this.units[this.currentUnit].stats[this.attackerIndex][9] - cost}, new int[]{this.units[this.activeUnit].stats[this.targetUnit][9], this.units[this.activeUnit].stats[this.targetUnit][9]}, new int[2]};
                short attackerTerrain = this.mapView.getEntryField8(this.units[this.currentUnit].stats[this.attackerIndex][1], this.units[this.currentUnit].stats[this.attackerIndex][2]);
                int attackerBackHigh = attackerTerrain / 100;
                int attackerBackLow = attackerTerrain % 100;
                short defenderTerrain = this.mapView.getEntryField8(this.units[this.activeUnit].stats[this.targetUnit][1], this.units[this.activeUnit].stats[this.targetUnit][2]);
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
                int[] spriteKinds = new int[]{this.spriteData.stats[this.units[this.currentUnit].stats[this.attackerIndex][0]][9], this.spriteData.stats[this.units[this.activeUnit].stats[this.targetUnit][0]][9]};
                // This path tests codes[17] for -1, where setupBattle tests codes[16].
                int[] effectParams = new int[]{0, this.input.codes[this.stageIndex][20], this.input.codes[this.stageIndex][17] == -1 ? this.input.codes[this.stageIndex][21] : -1, -1, 0, -1, -1};
                int[] effectTargets = new int[]{-1, -1, 0, -1, -1};
                int[] skillEffects = new int[]{this.input.codes[this.stageIndex][7] == 0 ? -1 : this.input.codes[this.stageIndex][17], -1, -1};
                int[] skillSounds = new int[]{this.input.codes[this.stageIndex][21], 0, 0};
                try {
                    portraits = new Image[]{ResourceLoader.instance.loadImage(new StringBuffer().append(this.spriteData.namesB[this.units[this.currentUnit].stats[this.attackerIndex][46]]).toString()),
                            ResourceLoader.instance.loadImage(new StringBuffer().append(this.spriteData.namesB[this.units[this.activeUnit].stats[this.targetUnit][46]]).toString())};
                }
                catch (IOException ex) {
                    System.out.println("JS - img -error");
                }
                int[] displayFlags = new int[7];
                displayFlags[3] = 1;
                displayFlags[4] = 1;
                displayFlags[5] = 1;
                String[] captions;
                if (isAtOrBelow(this.units[this.activeUnit].stats[this.targetUnit][8], damage[0])) {
                    captions = new String[]{this.spriteData.namesGrid[this.units[this.currentUnit].stats[this.attackerIndex][45]][4], this.input.codes[this.stageIndex][23] < 0 ? null : this.input.names[this.input.codes[this.stageIndex][23]], this.input.codes[this.stageIndex][24] < 0 ? null : this.input.names[this.input.codes[this.stageIndex][24]], this.spriteData.namesGrid[this.units[this.activeUnit].stats[this.targetUnit][45]][1], this.spriteData.namesGrid[this.units[this.activeUnit].stats[this.targetUnit][45]][0], this.spriteData.namesGrid[this.units[this.activeUnit].stats[this.targetUnit][45]][4], this.spriteData.namesGrid[this.units[this.currentUnit].stats[this.attackerIndex][45]][0]};
                    this.attackResult = this.calcStatBonus(-1, -1, this.activeUnit, this.targetUnit, false, true);
                } else {
                    captions = new String[]{this.spriteData.namesGrid[this.units[this.currentUnit].stats[this.attackerIndex][45]][4], this.input.codes[this.stageIndex][23] < 0 ? null : this.input.names[this.input.codes[this.stageIndex][23]], this.input.codes[this.stageIndex][24] < 0 ? null : this.input.names[this.input.codes[this.stageIndex][24]], this.spriteData.namesGrid[this.units[this.activeUnit].stats[this.targetUnit][45]][1], this.spriteData.namesGrid[this.units[this.activeUnit].stats[this.targetUnit][45]][0], this.spriteData.namesGrid[this.units[this.activeUnit].stats[this.targetUnit][45]][4], this.spriteData.namesGrid[this.units[this.currentUnit].stats[this.attackerIndex][45]][1]};
                    this.attackResult = this.calcStatBonus(-1, -1, this.activeUnit, this.targetUnit, false, false);
                }
                int[] sceneModes = new int[]{1, 1};
                this.battleScene = new BattleScene(sideFlags, shownDamage, stat22Values, stat23Values, hpValues, mpValues, backgrounds, spriteKinds, effectParams, effectTargets, skillEffects, skillSounds, portraits, displayFlags, captions, 0, null, null, null, null, null, -1, null, sceneModes);
                this.battleScene.start();
                return;
            }
            this.attackResult = this.battleEngine.begin(this.currentUnit, this.attackerIndex, this.activeUnit, this.targetUnit, -1, this.input.codes[this.stageIndex][7] == 0 ? 1 : 2, -1, damage, this.cooldowns, 2);
            // Same zeroing as in setupBattle. Here it returns at once, because the miss branch
            // follows.
            if (this.tileData[this.currentUnit] == 2) {
                this.attackResult[0] = 0;
                this.attackResult[1] = 0;
                return;
            }
        } else {
            // Cost is charged on a miss too, so a missed attack still uses the cooldown.
            short cost = this.input.codes[this.stageIndex][10] < 0 ? (short)0 : this.input.codes[this.stageIndex][10];
            this.cooldowns[this.currentUnit] = cost;
            if (GameState.flag[2] == 0) {
                // On a miss, sideFlags[1] is 1 and both damage slots are -1, so no damage number
                // is shown.
                int[] sideFlags = new int[]{-1, 1};
                int[] shownDamage = new int[]{-1, -1};
                int[] stat22Values = new int[]{this.units[this.currentUnit].stats[this.attackerIndex][22], this.units[this.activeUnit].stats[this.targetUnit][22], 1};
                int[] stat23Values = new int[]{this.units[this.currentUnit].stats[this.attackerIndex][23], this.units[this.activeUnit].stats[this.targetUnit][23], 1};
                // Both HP pairs keep start equal to end, because a miss changes no HP.
                int[][] hpValues = new int[][]{new int[]{this.units[this.currentUnit].stats[this.attackerIndex][8], this.units[this.currentUnit].stats[this.attackerIndex][8]}, new int[]{this.units[this.activeUnit].stats[this.targetUnit][8], this.units[this.activeUnit].stats[this.targetUnit][8]}, new int[1], new int[2]};
                int[][] mpValues = new int[][]{new int[]{this.units[this.currentUnit].stats[this.attackerIndex][9], this.units[this.currentUnit].stats[this.attackerIndex][9] - cost}, new int[]{this.units[this.activeUnit].stats[this.targetUnit][9], this.units[this.activeUnit].stats[this.targetUnit][9]}, new int[2]};
                short attackerTerrain = this.mapView.getEntryField8(this.units[this.currentUnit].stats[this.attackerIndex][1], this.units[this.currentUnit].stats[this.attackerIndex][2]);
                int attackerBackHigh = attackerTerrain / 100;
                int attackerBackLow = attackerTerrain % 100;
                short defenderTerrain = this.mapView.getEntryField8(this.units[this.activeUnit].stats[this.targetUnit][1], this.units[this.activeUnit].stats[this.targetUnit][2]);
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
                int[] spriteKinds = new int[]{this.spriteData.stats[this.units[this.currentUnit].stats[this.attackerIndex][0]][9], this.spriteData.stats[this.units[this.activeUnit].stats[this.targetUnit][0]][9]};
                // The miss path uses the sound at codes[22] instead of codes[21], both here and in
                // skillSounds.
                int[] effectParams = new int[]{0, this.input.codes[this.stageIndex][20], this.input.codes[this.stageIndex][16] == -1 ? this.input.codes[this.stageIndex][22] : -1, -1, 0, -1, -1};
                int[] effectTargets = new int[]{-1, -1, 0, -1, -1};
                int[] skillEffects = new int[]{this.input.codes[this.stageIndex][7] == 0 ? -1 : this.input.codes[this.stageIndex][17], -1, -1};
                int[] skillSounds = new int[]{this.input.codes[this.stageIndex][22], 0, 0};
                try {
                    portraits = new Image[]{ResourceLoader.instance.loadImage(new StringBuffer().append(this.spriteData.namesB[this.units[this.currentUnit].stats[this.attackerIndex][46]]).toString()),
                            ResourceLoader.instance.loadImage(new StringBuffer().append(this.spriteData.namesB[this.units[this.activeUnit].stats[this.targetUnit][46]]).toString())};
                }
                catch (IOException ex) {
                    System.out.println("JS - img -error");
                }
                int[] displayFlags = new int[7];
                displayFlags[3] = 1;
                displayFlags[4] = 1;
                displayFlags[5] = 1;
                // The defender's caption uses name field 2 for a miss, where a hit uses field 1.
                String[] captions = new String[]{this.spriteData.namesGrid[this.units[this.currentUnit].stats[this.attackerIndex][45]][4], this.input.codes[this.stageIndex][23] < 0 ? null : this.input.names[this.input.codes[this.stageIndex][23]], this.input.codes[this.stageIndex][24] < 0 ? null : this.input.names[this.input.codes[this.stageIndex][24]], this.spriteData.namesGrid[this.units[this.activeUnit].stats[this.targetUnit][45]][2], this.spriteData.namesGrid[this.units[this.activeUnit].stats[this.targetUnit][45]][0], this.spriteData.namesGrid[this.units[this.activeUnit].stats[this.targetUnit][45]][4], this.spriteData.namesGrid[this.units[this.currentUnit].stats[this.attackerIndex][45]][1]};
                int[] sceneModes = new int[]{1, 1};
                this.battleScene = new BattleScene(sideFlags, shownDamage, stat22Values, stat23Values, hpValues, mpValues, backgrounds, spriteKinds, effectParams, effectTargets, skillEffects, skillSounds, portraits, displayFlags, captions, 0, null, null, null, null, null, -1, null, sceneModes);
                this.battleScene.start();
                // Unlike the hit path, calcStatBonus here gets -1 for both defender indices. It is
                // called after the scene has started.
                this.attackResult = this.calcStatBonus(-1, -1, -1, -1, false, false);
                return;
            }
            // On a miss, the engine gets a one-element damage array holding 0.
            int[] noDamage = new int[1];
            this.attackResult = this.battleEngine.begin(this.currentUnit, this.attackerIndex, this.activeUnit, this.targetUnit, -1, this.input.codes[this.stageIndex][7] == 0 ? 1 : 2, -1, noDamage, this.cooldowns, 3);
            if (this.tileData[this.currentUnit] == 2) {
                this.attackResult[0] = 0;
                this.attackResult[1] = 0;
            }
        }
    }
}
