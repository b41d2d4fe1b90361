/**
 * The computer player. planActions plans one unit's turn as rows for the enemy turn (0 move, 1
 * attack, 2-4 building steps, 5 end), planPurchase chooses what a side buys and where, and
 * chooseReaction chooses how a computer unit answers an attack (-1 none, 0 defend, 1 counter, 2
 * evade, 3 support).
 *
 * A unit's order is its stat 15: 0 advance (move to attack or capture, else toward the nearest
 * enemy), 1 guard (move only to attack), anything else hold (never move). The three layout
 * tables are kept but not needed: the unit rows and the map carry all the plans use.
 */
public final class Level {

    private final BattleCanvas canvas;
    public byte[][] layoutA;
    public byte[][] layoutB;
    public byte[] layoutC;

    public Level(BattleCanvas canvas, byte[][] layoutA, byte[][] layoutB, byte[] layoutC) {
        this.canvas = canvas;
        this.layoutA = layoutA;
        this.layoutB = layoutB;
        this.layoutC = layoutC;
    }

    /** The answer of the computer unit (targetSide, targetSlot) to an attack by (side, slot). */
    public final byte[] chooseReaction(byte side, byte slot, byte targetSide, byte targetSlot) {
        BattleCanvas bc = this.canvas;
        TileMap map = bc.mapView;
        int[] a = bc.units[side].stats[slot];
        int[] d = bc.units[targetSide].stats[targetSlot];
        int hp = d[8];
        // The mean damage the unit takes if it does not defend.
        int hit = damage(bc.weaponId, a, d, 0);
        if (hit < hp) {
            // It survives the hit: strike back with the weapon that does the most damage.
            byte[] ws = bc.spriteData.findWeapons(d[0], d[7]);
            int dist = TileMap.manhattanDistance(a[1], a[2], d[1], d[2]);
            int best = 0;
            int w = -1;
            for (int k = 0; ws != null && k < ws.length; k++) {
                short[] c = bc.input.codes[ws[k]];
                int x;
                if (usable(c, d) && dist >= c[4] && dist <= c[5] && (x = damage(ws[k], d, a, 0)) > best) {
                    best = x;
                    w = ws[k];
                }
            }
            if (w >= 0) {
                return new byte[]{1, (byte) w};
            }
        }
        int guarded = damage(bc.weaponId, a, d, 1);
        if (guarded >= hp) {
            // Even defending loses the unit: a unit of its side next to it that survives the hit
            // takes it instead.
            for (int k = 0; k < 4; k++) {
                // Java's % keeps the sign, so k = 0 to 3 gives the offsets (-1,0), (0,-1), (1,0),
                // (0,1): the four neighbours.
                int r = d[1] + (k - 1) % 2;
                int c = d[2] + (k - 2) % 2;
                if (r >= 0 && c >= 0 && r < map.rowCount && c < map.colCount && map.getCellType(r, c) == targetSide) {
                    int s = map.getCellLow(r, c);
                    // A low value under 30 is a unit slot, as in planPurchase. The helper must
                    // itself survive the undefended hit.
                    if (s < 30 && s != targetSlot && damage(bc.weaponId, a, bc.units[targetSide].stats[s], 0) < bc.units[targetSide].stats[s][8]) {
                        // The helper's slot is left in supportSlot for the caller of reaction 3.
                        bc.supportSlot = (byte) s;
                        return new byte[]{3};
                    }
                }
            }
        }
        // Evading pays when the hit chance (StatCalc code 42 as setupEvadeBattle rolls it) is under
        // the quarter of the damage that defending keeps, or when only a miss can save the unit.
        int chance = bc.combat.compute((byte) 42, new int[]{a[12], 0, bc.input.codes[bc.weaponId][12], 0, 0, 0,
                map.getEvasionBonus(a[1], a[2]), 0, 0, 0, 0, 0, d[13], 0, 0, 0, 51})[0];
        // && binds tighter than ||, so the unit evades when defending cannot save it, or when it
        // survives but the chance is under 25.
        return new byte[]{(byte) (guarded >= hp || hit < hp && chance < 25 ? 2 : 0)};
    }

    /**
     * What side buys at a factory: {index into buyLists[side] of the dearest unit it can pay,
     * building index, row, col} of its free factory nearest to an enemy (an occupied one only
     * when none is free; the caller then skips the purchase).
     */
    public final byte[] planPurchase(byte side) {
        BattleCanvas bc = this.canvas;
        TileMap map = bc.mapView;
        int[] buy = bc.buyLists[side];
        int[] u = bc.units[side].stats[bc.attackerIndex];
        // If the side owns no matching factory, the building index stays -1 and the row and column
        // are the attacker's own.
        byte[] out = {0, -1, (byte) u[1], (byte) u[2]};
        int price = -1;
        for (int i = 0; i < buy.length; i++) {
            int p = bc.spriteData.prices[buy[i]];
            // Strict > keeps the first of equal prices. If nothing is affordable, index 0 stays.
            if (p <= bc.funds[side] && p > price) {
                price = p;
                out[0] = (byte) i;
            }
        }
        int best = Integer.MAX_VALUE;
        for (int k = 0; k < bc.cellPositions.length; k++) {
            int r = bc.cellPositions[k][0];
            int c = bc.cellPositions[k][1];
            if (bc.cellOwners[k] == side && map.getCellValue(r, c) % 10 == 0) {
                // nearest is at most 999, so the +1000 ranks every occupied factory behind every
                // free one.
                int d = nearest(side, r, c) + (map.getCellLow(r, c) < 30 ? 1000 : 0);
                if (d < best) {
                    best = d;
                    out[1] = (byte) k;
                    out[2] = (byte) r;
                    out[3] = (byte) c;
                }
            }
        }
        return out;
    }

    /**
     * The plan of unit (side, slot): the best attack from any cell it can reach (the share of
     * the target's HP the mean hit takes, then the cell's defence, then the cheaper weapon),
     * else a building step, else (order 0) the reachable cell nearest to an enemy.
     */
    public final byte[][] planActions(byte side, byte slot) {
        BattleCanvas bc = this.canvas;
        TileMap map = bc.mapView;
        int[] u = bc.units[side].stats[slot];
        // An empty slot or a unit with stat 16 at 3 only ends its turn.
        if (u[0] == -1 || u[16] == 3) {
            return new byte[][]{{5}};
        }
        int order = u[15];
        int[][] cells = {{u[1], u[2]}};
        if (order == 0 || order == 1) {
            // The same flood as the move step (computeRange(row, col, stats[14], 1, 10)); the
            // start cell comes first. The range is not shown.
            cells = bc.findReachable(u[1], u[2], u[14], 0, 1);
            map.walkable = null;
        }
        byte[] ws = bc.spriteData.findWeapons(u[0], u[7]);
        int best = Integer.MIN_VALUE;
        int at = 0;
        byte[] act = null;
        for (int e = 0; e < bc.units.length; e++) {
            for (int s = 0; s < bc.units[e].stats.length; s++) {
                if (!isEnemy(side, e, s)) {
                    continue;
                }
                int[] t = bc.units[e].stats[s];
                for (int k = 0; ws != null && k < ws.length; k++) {
                    short[] c = bc.input.codes[ws[k]];
                    if (!usable(c, u)) {
                        continue;
                    }
                    // The share is capped at 100, and the HP divisor is at least 1, so a target at
                    // 0 HP does not divide by zero.
                    int share = Math.min(100, damage(ws[k], u, t, 0) * 100 / Math.max(1, t[8]));
                    for (int i = 0; i < cells.length; i++) {
                        int dist = TileMap.manhattanDistance(cells[i][0], cells[i][1], t[1], t[2]);
                        // The shift puts the HP share above defence and weapon cost while those
                        // stay under 256. For example, share 40, defence 3 and cost 2 give 10241.
                        int score = (share << 8) + map.getDefenseBonus(cells[i][0], cells[i][1]) - c[10];
                        // Strict > keeps the earliest cell among equal scores, and the start cell
                        // comes first, so staying put wins ties.
                        if (dist >= c[4] && dist <= c[5] && score > best) {
                            best = score;
                            at = i;
                            act = new byte[]{1, ws[k], (byte) e, (byte) s};
                        }
                    }
                }
            }
        }
        // A guarding unit only looks at its own cell for a building step.
        for (int i = 0; act == null && i < (order == 0 ? cells.length : 1); i++) {
            int v = map.getCellValue(cells[i][0], cells[i][1]) / 10;
            // An enemy's building is first made neutral (50+), then taken (40+), then owned.
            int step = v == 5 ? 3 : v == 4 ? 4 : v < 4 && map.getLayout(v, side) != 3 ? 2 : 0;
            if (step != 0) {
                act = new byte[]{(byte) step};
                at = i;
            }
        }
        if (act == null && order == 0) {
            // The search starts from the current cell's distance, so the unit only moves when a
            // cell gets it strictly closer.
            int near = nearest(side, u[1], u[2]);
            for (int i = 1; i < cells.length; i++) {
                int d = nearest(side, cells[i][0], cells[i][1]);
                if (d < near) {
                    near = d;
                    at = i;
                }
            }
        }
        byte[] end = {5};
        // A building step acts on the cursor cell, which only the move row sets.
        if (at == 0 && (act == null || act[0] == 1)) {
            return act == null ? new byte[][]{end} : new byte[][]{act, end};
        }
        byte[] move = {0, (byte) cells[at][0], (byte) cells[at][1]};
        return act == null ? new byte[][]{move, end} : new byte[][]{move, act, end};
    }

    /** A unit of side e, slot s that stands on the map and is not allied to side. */
    private boolean isEnemy(int side, int e, int s) {
        TileMap map = this.canvas.mapView;
        int[] t = this.canvas.units[e].stats[s];
        // The map cell at the unit's position must still name this side and slot; any other unit
        // is not counted.
        return t[0] != -1 && map.getLayout(e, side) != 3 && map.getCellType(t[1], t[2]) == e && map.getCellLow(t[1], t[2]) == s;
    }

    /** Manhattan distance from (r, c) to the nearest enemy of side, 999 when there is none. */
    private int nearest(int side, int r, int c) {
        int near = 999;
        for (int e = 0; e < this.canvas.units.length; e++) {
            for (int s = 0; s < this.canvas.units[e].stats.length; s++) {
                if (isEnemy(side, e, s)) {
                    int[] t = this.canvas.units[e].stats[s];
                    near = Math.min(near, TileMap.manhattanDistance(r, c, t[1], t[2]));
                }
            }
        }
        return near;
    }

    /** An attack weapon (not a repair, not the digit game) that unit u can pay for. */
    private static boolean usable(short[] c, int[] u) {
        // c[9] below 0 means no second stat is checked. Otherwise unit stat c[9] must also cover
        // the cost c[10].
        return c[0] != 6 && c[7] != 2 && u[9] >= c[10] && (c[9] < 0 || u[c[9]] >= c[10]);
    }

    /** The mean damage of weapon w from unit a on unit d, defending when guard is 1 (code 40). */
    private int damage(int w, int[] a, int[] d, int guard) {
        short[] c = this.canvas.input.codes[w];
        // The mean of c[2] and c[3], rounded down; for example, 8 and 13 give 10.
        return this.canvas.combat.compute((byte) 40, new int[]{(c[2] + c[3]) / 2, a[10], 0, 0, 0, guard, d[11],
                this.canvas.mapView.getDefenseBonus(d[1], d[2]), 0, 0})[0];
    }
}
