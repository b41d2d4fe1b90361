/*
 * Plays one battle exchange as a list of action codes. begin records who acts on whom, and
 * buildActions at once subtracts damage from column 8 and costs from column 9 of the stat rows,
 * then builds the actions list and the participant arrays. After that the caller runs draw and
 * advance once per frame. phase indexes actions, step indexes unitIndices and slotIndices, and
 * draw sets finished, which advance reads to leave the damage-number phase. advance reports
 * progress through its return value, and tick is shared between the frame animation and the shake
 * wait.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleSequence {

    /**
     * Indexed by the side numbers passed to begin as attackerIndex and targetIndex; each Unit
     * holds the stat rows addressed by the slot numbers.
     */
    public Unit[] units;
    
    /**
     * Animation played for action codes 1 and 2; its length sets how long that phase lasts.
     */
    public Image[] frames;
    
    public int frameIndex;
    
    /**
     * Each frame stays on screen for frameDelay + 1 calls to advance, because tick counts from 0
     * up to frameDelay before the frame changes.
     */
    public int frameDelay = 3;
    
    /**
     * Shared by the frame animation and the shake wait; each sets it back to 0 when it ends, so
     * the next phase starts counting from zero.
     */
    public int tick;
    
    public int attacker, target, attackerSlot, targetSlot, secondSlot, skill, skill2;
    public int savedX, savedY;
    
    public int[] damages;
    
    public int activeSide, activeSlot;
    
    /**
     * Set by draw from showDamage during action 4 and read by advance to move on, so draw must run
     * before advance in each frame for that phase to end.
     */
    public boolean finished;
    
    public int mode;
    
    /**
     * Holds the skill codes, which are copied into actions as the first code of each participant's
     * segment.
     */
    public int[] targets;
    
    /**
     * Parallel arrays: entry step names the Unit and the slot of the participant currently being
     * shown.
     */
    public int[] unitIndices;
    public int[] slotIndices;
    
    public int step;
    
    public int[] actions;
    public int[] costs;
    
    /**
     * Index into actions: 1 or 2 play frames, 3 shakes the hit slot, 4 shows the damage number, 5
     * moves to the next participant, 6 reports a defeat and 0 ends the list.
     */
    public int phase;

    public BattleSequence() {

    }

    public BattleSequence(Unit[] units, Image[] frames, Image defaultFrame) {
        this.units = units;
        this.frames = frames;
    }

    public final void draw(Graphics g) {
        // Drawing depends only on the current action code; codes 5, 6 and 0 draw nothing here.
        switch (actions[phase]) {
            case 1:
            case 2:
                // In mode 6 the target side's secondSlot sprite is drawn again, in every phase up
                // to the damage number.
                if (mode == 6) {
                    units[target].renderSprite(g, target, secondSlot);
                }
                if (frames != null) {
                    // The frame is placed with the participant's column 4 as x and column 3 as y,
                    // matching the argument order of drawImage.
                    g.drawImage(frames[frameIndex], units[unitIndices[step]].stats[slotIndices[step]][4], units[unitIndices[step]].stats[slotIndices[step]][3], Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 3:
                if (mode == 6) {
                    units[target].renderSprite(g, target, secondSlot);
                }
                break;
            case 4:
                if (mode == 6) {
                    units[target].renderSprite(g, target, secondSlot);
                }
                // showDamage returns false for its first 15 calls and true on the next one, which
                // lets advance leave this phase.
                finished = units[unitIndices[step]].showDamage(g, slotIndices[step], damages[step], true);
                break;
        }
    }

    /**
     * Returns -1 while the sequence is still playing, 5 after moving to the next participant, 6
     * when activeSide and activeSlot name the defeated slot, and 0 when the list is done.
     */
    public final int advance() {
        switch (actions[phase]) {
            case 1:
            case 2:
                if (mode == 6) {
                    // In mode 6 secondSlot is kept at the position of targetSlot while
                    // the animation plays; savedX and savedY restore it in phase 4.
                    int[][] stats = units[target].stats;
                    stats[secondSlot][4] = stats[targetSlot][4];
                    stats[secondSlot][3] = stats[targetSlot][3];
                }
                // Worked example: with frameDelay 3 and three frames, each frame lasts four calls
                // and the phase ends on the twelfth call, resetting frameIndex for the next
                // segment.
                if (tick == frameDelay) {
                    tick = 0;
                    if (frameIndex < frames.length - 1) {
                        frameIndex++;
                        return -1;
                    }
                    phase++;
                    frameIndex = 0;
                    return -1;
                }
                tick++;
                return -1;
            case 3:
                if (mode == 6) {
                    // Unit.busy is static, so one shake runs at a time across all units; the first
                    // call sets column 18, and the following calls count six ticks before clearing
                    // it, seven calls in all when busy starts at 0.
                    if (Unit.busy == 0) {
                        Unit.busy = 1;
                        // Mode 6 flickers the second entry, secondSlot, because that is
                        // the slot that took the damage.
                        units[unitIndices[step + 1]].flickerTick = 0;
                        units[unitIndices[step + 1]].stats[slotIndices[step + 1]][18] = 1;
                    } else {
                        tick++;
                        if (tick == 6) {
                            tick = 0;
                            Unit.busy = 0;
                            units[unitIndices[step + 1]].stats[slotIndices[step + 1]][18] = 0;
                            phase++;
                        }
                        return -1;
                    }
                } else if (Unit.busy == 0) {
                    Unit.busy = 1;
                    units[unitIndices[step]].flickerTick = 0;
                    units[unitIndices[step]].stats[slotIndices[step]][18] = 1;
                } else {
                    tick++;
                    if (tick == 6) {
                        tick = 0;
                        Unit.busy = 0;
                        units[unitIndices[step]].stats[slotIndices[step]][18] = 0;
                        phase++;
                    }
                    return -1;
                }
                return -1;
            case 4:
                // phase advances only after draw has reported the damage number done; every call
                // until then returns -1.
                if (finished) {
                    phase++;
                    if (mode == 6) {
                        int[][] stats = units[target].stats;
                        stats[secondSlot][3] = savedX;
                        stats[secondSlot][4] = savedY;
                    }
                }
                return -1;
            case 5:
                // step stops at slotIndices.length, so it never runs past the parallel arrays; the
                // returned 5 tells the caller that the next participant's segment follows.
                phase++;
                if (step < slotIndices.length) {
                    step++;
                }
                return 5;
            case 6:
                // phase is not advanced, so every later call keeps returning 6 until begin starts
                // a new sequence; mode 6 reports secondSlot because that slot took the damage.
                if (mode == 6) {
                    activeSide = target;
                    activeSlot = secondSlot;
                } else {
                    activeSide = unitIndices[step];
                    activeSlot = slotIndices[step];
                }
                return 6;
            case 0:
                // phase returns to 0, so a further call would replay from the first action; step
                // is left as it is.
                phase = 0;
                return 0;
            default:
                return -1;
        }
    }

    /**
     * The returned array holds one value per participant, derived from column 22 of each damaged
     * slot.
     */
    public final int[] begin(int attackerIndex, int attackerPos, int targetIndex, int targetPos, int secondPos, int skillCode, int skill2Code, int[] damageArray, int[] costsArray, int modeType) {
        // buildActions reads every one of these fields, so they must be assigned before that call.
        this.attacker = attackerIndex;
        this.target = targetIndex;
        this.attackerSlot = attackerPos;
        this.targetSlot = targetPos;
        // Mode 6 uses secondPos as a second slot on the target side.
        this.secondSlot = secondPos;
        this.skill = skillCode;
        this.skill2 = skill2Code;
        this.damages = damageArray;
        this.mode = modeType;
        this.step = 0;
        this.phase = 0;
        this.frameIndex = 0;
        this.costs = costsArray;
        return buildActions();
    }

    // Action lists end with 0 (restart) or 6 (unit defeated)
    private int[] buildActions() {
        // One value per participant: column 22 divided by 50, doubled when that slot's column 8
        // falls to 0 or below. Example: column 22 of 175 gives 3, or 6 on defeat; with integer
        // division, anything under 50 gives 0.
        int[] turbo = new int[2];
        switch (mode) {
            // Modes 1 and 2 build the same list: the hit slot loses damages[0], the attacker pays
            // costs[0] from column 9, and the list ends with 6 if the target is down, else 0.
            case 1:
                this.unitIndices = new int[]{this.target};
                this.slotIndices = new int[]{this.targetSlot};
                this.targets = new int[]{this.skill};
                units[target].stats[targetSlot][8] -= damages[0];
                units[attacker].stats[attackerSlot][9] -= costs[0];
                if (units[target].stats[targetSlot][8] <= 0) {
                    this.actions = new int[]{this.targets[0], 3, 4, 6};
                    turbo[0] = units[target].stats[targetSlot][22] / 50 * 2;
                } else {
                    this.actions = new int[]{this.targets[0], 3, 4, 0};
                    turbo[0] = units[target].stats[targetSlot][22] / 50;
                }
                break;
            case 2:
                this.unitIndices = new int[]{this.target};
                this.slotIndices = new int[]{this.targetSlot};
                this.targets = new int[]{this.skill};
                units[target].stats[targetSlot][8] -= damages[0];
                units[attacker].stats[attackerSlot][9] -= costs[0];
                if (units[target].stats[targetSlot][8] <= 0) {
                    this.actions = new int[]{this.targets[0], 3, 4, 6};
                    turbo[0] = units[target].stats[targetSlot][22] / 50 * 2;
                } else {
                    this.actions = new int[]{this.targets[0], 3, 4, 0};
                    turbo[0] = units[target].stats[targetSlot][22] / 50;
                }
                break;
            // Mode 3 applies no damage and has no shake phase; only the attacker's cost is paid
            // and the value stays 0.
            case 3:
                this.unitIndices = new int[]{this.target};
                this.slotIndices = new int[]{this.targetSlot};
                this.targets = new int[]{this.skill};
                this.actions = new int[]{this.targets[0], 4, 0};
                units[attacker].stats[attackerSlot][9] -= costs[0];
                turbo[0] = 0;
                break;
            // Mode 4 is an exchange: the target also pays costs[1], and only if it survives does
            // the attacker take damages[1] and get a second segment after the 5.
            case 4:
                this.unitIndices = new int[]{this.target, this.attacker};
                this.slotIndices = new int[]{this.targetSlot, this.attackerSlot};
                this.targets = new int[]{this.skill, this.skill2};
                units[target].stats[targetSlot][8] -= damages[0];
                units[attacker].stats[attackerSlot][9] -= costs[0];
                units[target].stats[targetSlot][9] -= costs[1];
                if (units[target].stats[targetSlot][8] <= 0) {
                    this.actions = new int[]{this.targets[0], 3, 4, 6};
                    turbo[0] = units[target].stats[targetSlot][22] / 50 * 2;
                } else {
                    turbo[0] = units[target].stats[targetSlot][22] / 50;
                    units[attacker].stats[attackerSlot][8] -= damages[1];
                    if (units[attacker].stats[attackerSlot][8] <= 0) {
                        this.actions = new int[]{this.targets[0], 3, 4, 5, this.targets[1], 3, 4, 6};
                        turbo[1] = units[attacker].stats[attackerSlot][22] / 50 * 2;
                    } else {
                        this.actions = new int[]{this.targets[0], 3, 4, 5, this.targets[1], 3, 4, 0};
                        turbo[1] = units[attacker].stats[attackerSlot][22] / 50;
                    }
                }
                break;
            // Mode 5 works like mode 4, but the second segment skips the shake and the attacker
            // takes no damage, so its value is always 0.
            case 5:
                this.unitIndices = new int[]{this.target, this.attacker};
                this.slotIndices = new int[]{this.targetSlot, this.attackerSlot};
                this.targets = new int[]{this.skill, this.skill2};
                units[target].stats[targetSlot][8] -= damages[0];
                units[attacker].stats[attackerSlot][9] -= costs[0];
                units[target].stats[targetSlot][9] -= costs[1];
                if (units[target].stats[targetSlot][8] <= 0) {
                    this.actions = new int[]{this.targets[0], 3, 4, 6};
                    turbo[0] = units[target].stats[targetSlot][22] / 50 * 2;
                } else {
                    this.actions = new int[]{this.targets[0], 3, 4, 5, this.targets[1], 4, 0};
                    turbo[0] = units[target].stats[targetSlot][22] / 50;
                }
                turbo[1] = 0;
                break;
            // Mode 6 damages secondSlot instead of targetSlot. Both participant entries point at
            // the target side, and columns 3 and 4 of secondSlot are saved for advance to restore.
            case 6:
                this.unitIndices = new int[]{this.target, this.target};
                this.slotIndices = new int[]{this.targetSlot, this.secondSlot};
                this.targets = new int[]{this.skill};
                units[target].stats[secondSlot][8] -= damages[0];
                units[attacker].stats[attackerSlot][9] -= costs[0];
                if (units[target].stats[secondSlot][8] <= 0) {
                    this.actions = new int[]{this.targets[0], 3, 4, 6};
                } else {
                    this.actions = new int[]{this.targets[0], 3, 4, 0};
                }
                turbo[0] = 0;
                this.savedX = units[target].stats[secondSlot][3];
                this.savedY = units[target].stats[secondSlot][4];
                break;
        }
        return turbo;
    }
}
