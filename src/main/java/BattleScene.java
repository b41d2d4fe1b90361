/*
 * Plays one exchange of a fight as a fixed script of ops. It walks OPS from the step the caller
 * picks and skips each op that wanted rejects, given this fight's texts, reactions and HP results.
 * start loads the animators and calls next; then each update adds a tick to t and calls next once
 * the op's time is up. onKey either cuts the current op short or feeds the digit mini-game. draw
 * reads the same step, t and the cur bar values that strike moves, so it shows whatever update
 * last set; once done is set, update drops the animators and images and draw paints nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The animated fight (GameState.soundSettings[2] == 0), drawn in the 176x220 box the caller
 * translates to: the attacker (side 0) on the left, the unit it hits (side 1) on the right, HP and
 * EN bars on top, captions below. Strike 0 is the attack, strike 1 the counter and strike 2 the
 * attack after a won digit mini-game. Reaction codes per side: 0 guard, 1 evade, 2 counter,
 * 3 support (rows 2/3 stand in for side 1), 4 mini-game.
 */
public final class BattleScene {

    // 0-6 caption, 7 mini-game, 8/9 strike 0/1, 10/11 side 1/0 explodes, 12 end
    private static final byte[] OPS = {0, 7, 1, 2, 8, 3, 4, 10, 5, 9, 6, 11, 12};
    /**
     * Tick of a strike at which the hit lands: the target reacts, the hit effect starts, HP begins
     * to drain and the damage number begins to rise.
     */
    private static final int HIT = 20;

    private int[] act, dmg, maxHp, maxEn, anim, fxA, fxB, weapon, speaker, shadow, markSeq;
    private int[][] hp, en, digits;
    private Image[] bg, face, markImg, panel, boom;
    private Image[][] digitImg;
    private String[] text;
    /**
     * step indexes OPS and t counts ticks within that step; elapsed counts the mini-game's
     * milliseconds against limit, and got counts the digits pressed correctly so far.
     */
    private int first, limit, step, t, got, elapsed;
    private boolean done, won, over;
    /**
     * cur holds the shown HP of sides 0 and 1, then the shown EN of sides 0 and 1; dead hides a
     * side once its explosion has run 12 ticks.
     */
    private int[] cur = new int[4];
    private boolean[] dead = new boolean[2];
    private SpriteAnimator[] mech;
    private SpriteAnimator[][] fx;

    public BattleScene(int[] act, int[] dmg, int[] maxHp, int[] maxEn, int[][] hp, int[][] en,
            Image[] bg, int[] anim, int[] fxA, int[] fxB, int[] weapon, int[] sounds, Image[] face,
            int[] speaker, String[] text, int first, Image[][] digitImg, Image[] markImg,
            int[] markSeq, int[][] digits, Image[] panel, int limit, Image[] boom, int[] shadow) {
        // With the support reaction (act[1] == 3), side 1 reads index 2 of maxHp, maxEn, en and
        // anim and index 3 of hp, so the supporter takes the hit in place of the unit attacked;
        // hp[2] stays the third row, the target HP after the bonus strike.
        int o = act[1] == 3 ? 1 : 0;
        this.act = act;
        this.dmg = dmg;
        this.maxHp = new int[]{maxHp[0], maxHp[1 + o]};
        this.maxEn = new int[]{maxEn[0], maxEn[1 + o]};
        this.hp = new int[][]{hp[0], hp[1 + 2 * o], hp[2]};
        this.en = new int[][]{en[0], en[1 + o]};
        this.anim = new int[]{anim[0], anim[1 + o]};
        this.bg = bg;
        this.fxA = fxA;
        this.fxB = fxB;
        this.weapon = weapon;
        this.face = face;
        this.speaker = speaker;
        this.text = text;
        this.first = first;
        this.digitImg = digitImg;
        this.markImg = markImg;
        this.markSeq = markSeq;
        this.digits = digits;
        this.panel = panel;
        this.limit = limit;
        this.boom = boom;
        this.shadow = shadow;
    }

    /** Loads the animations: /anim/<id> for the units, /fx/<id> for weapon and hit effects. */
    public final void start() {
        this.mech = new SpriteAnimator[2];
        // fx[j] holds strike j's two effects: [0] the weapon effect, started at tick 8, and [1]
        // the hit effect, started at HIT. Strikes 0 and 2 pass mode 0 like side 0's unit, and
        // strike 1 passes mode 1 like side 1's unit.
        this.fx = new SpriteAnimator[3][2];
        for (int s = 0; s < 2; s++) {
            this.mech[s] = load("/anim/", this.anim[s], s, true);
            this.cur[s] = this.hp[s][0];
            this.cur[2 + s] = this.en[s][0];
        }
        for (int j = 0; j < 3; j++) {
            this.fx[j][0] = load("/fx/", this.weapon[j], j & 1, false);
            this.fx[j][1] = load("/fx/", par(j, 2), j & 1, false);
        }
        // Starting one before first lets next land on first itself, or on the first wanted op
        // after it.
        this.step = this.first - 1;
        this.next();
    }

    /** One tick. Once the fight is over it frees the images instead. */
    public final void update() {
        if (this.done) {
            this.mech = null;
            this.fx = null;
            this.bg = this.face = this.markImg = this.panel = this.boom = null;
            this.digitImg = null;
            return;
        }
        for (int s = 0; s < 2; s++) {
            SpriteAnimator a = this.mech[s];
            if (a != null) {
                a.update();
                // An animator that has stopped goes back to animation 0, so one-shot reactions
                // return to it.
                if (!a.playing) {
                    a.setAnimation(0);
                }
            }
        }
        for (int j = 0; j < 6; j++) {
            if (this.fx[j >> 1][j & 1] != null) {
                this.fx[j >> 1][j & 1].update();
            }
        }
        int op = OPS[this.step];
        // While the mini-game runs, t does not advance, so the step waits on the keys or the
        // clock; a frame delay of 0 or less counts as 40 ms.
        if (op == 7 && !this.over) {
            this.elapsed += Screen.frameDelay > 0 ? Screen.frameDelay : 40;
            this.over = this.elapsed >= this.limit;
            return;
        }
        this.t++;
        if (op == 8 || op == 9) {
            this.strike(op - 8);
        } else if ((op == 10 || op == 11) && this.t >= 12) {
            // From tick 12, op 10 marks side 1 dead and op 11 marks side 0 dead, which hides the
            // unit behind its explosion.
            this.dead[11 - op] = true;
        }
        // Ticks per op: 36 for a caption, 12 after the mini-game is over, 44 per strike, 24 per
        // explosion and 10 for the end op. A key sets t to 99, which passes all of these.
        if (this.t >= (op < 7 ? 36 : op == 7 ? 12 : op < 10 ? 44 : op < 12 ? 24 : 10)) {
            this.next();
        }
    }

    /** Steps the scene (state 16 only asks this) and tells whether the fight has ended. */
    public final boolean isDone() {
        if (!this.done) {
            this.update();
        }
        return this.done;
    }

    /** True when the digit mini-game was won: the caller then deals bonusDamage. */
    public final boolean isMiniGameWon() {
        return this.won;
    }

    /** Digit keys play the mini-game; any other key, or any key elsewhere, ends the current step. */
    public final void onKey(int key) {
        if (this.done) {
            return;
        }
        // Outside a running mini-game a key sets t to 99, so the next update moves to the next
        // step.
        if (OPS[this.step] != 7 || this.over) {
            this.t = 99;
        } else if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            // A right digit advances got, and the last right digit wins and ends the game; a wrong
            // digit ends it lost. Non-digit keys change nothing while the game runs.
            if (key - Canvas.KEY_NUM0 == this.digits[this.got][0]) {
                this.won = ++this.got == this.digits.length;
                this.over = this.won;
            } else {
                this.over = true;
            }
        }
    }

    public final void draw(Graphics g) {
        SpriteAnimator[] m = this.mech;
        if (this.done || m == null) {
            return;
        }
        int op = OPS[this.step];
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(f);
        for (int s = 0; s < 2; s++) {
            g.setClip(88 * s, 30, 88, 140);
            g.setColor(0x102040);
            g.fillRect(88 * s, 30, 88, 140);
            if (this.bg != null) {
                // Anchor 20 is TOP|LEFT and 36 is BOTTOM|LEFT, so each half shows its upper image
                // from the top of the stage and its lower image resting on the caption box.
                image(g, this.bg[2 * s + 1], 88 * s, 30, 20);
                image(g, this.bg[2 * s], 88 * s, 170, 36);
            }
        }
        for (int s = 0; s < 2; s++) {
            g.setClip(0, 0, 176, 220);
            if (this.dead[s]) {
                continue;
            }
            if (m[s] != null) {
                m[s].draw(g, 44 + 88 * s, 150, this.shadow[s]);
            } else {
                g.setColor(s == 0 ? 0x4080FF : 0xFF4040);
                g.fillRect(32 + 88 * s, 118, 24, 32);
            }
        }
        if (op == 8 || op == 9) {
            int k = op - 8, tg = 1 - k, x = 44 + 88 * tg;
            // After a won mini-game, strike 0 uses strike 2's effects and shows dmg[2] as its
            // damage.
            SpriteAnimator[] e = this.fx[k == 0 && this.won ? 2 : k];
            for (int i = 0; i < 2; i++) {
                if (e[i] != null) {
                    e[i].draw(g, x, 150, 0);
                }
            }
            g.setClip(0, 0, 176, 220);
            // The number rises one pixel per tick for 20 ticks from HIT, drawn in black one pixel
            // down and right as a shadow under the yellow text.
            if (this.t >= HIT && this.t < HIT + 20) {
                String s = this.dmg[tg] < 0 ? "MISS" : "" + this.dmg[k == 0 && this.won ? 2 : tg];
                g.setColor(0);
                g.drawString(s, x + 1, 111 - this.t + HIT, 17);
                g.setColor(0xFFFF00);
                g.drawString(s, x, 110 - this.t + HIT, 17);
            }
        } else if (op == 10 || op == 11) {
            int x = 44 + 88 * (11 - op), r = Math.min(this.t, 24);
            // r runs from 0 to 24, so r * length / 25 stays below length; with 5 frames, tick 24
            // gives 120 / 25 = frame 4.
            Image b = this.boom == null ? null : this.boom[r * this.boom.length / 25];
            if (b != null) {
                g.drawImage(b, x, 130, 3);
            } else {
                g.setColor(0xFFC040);
                g.fillArc(x - r, 130 - r, 2 * r, 2 * r, 0, 360);
            }
        }
        g.setColor(0);
        g.fillRect(0, 0, 176, 30);
        g.setColor(0x000030);
        g.fillRect(0, 170, 176, 50);
        g.setColor(0xFFFFFF);
        g.drawRect(0, 170, 175, 49);
        for (int s = 0; s < 2; s++) {
            bar(g, 2 + 88 * s, 2, this.cur[s], this.maxHp[s], 0x30E030);
            bar(g, 2 + 88 * s, 8, this.cur[2 + s], this.maxEn[s], 0x3090FF);
            g.setColor(0xFFFFFF);
            g.drawString(this.cur[s] + "/" + this.maxHp[s], 2 + 88 * s, 14, 20);
        }
        if (op < 7) {
            // Speaker 0 puts the face at the left with the text beside it; any other speaker puts
            // the face at the right and starts the text at x 4.
            int sp = this.speaker == null ? 0 : this.speaker[op], x = sp == 0 ? 3 : 131;
            Image p = this.face == null ? null : this.face[sp];
            if (p != null) {
                g.setClip(x, 173, 42, 44);
                g.drawImage(p, x, 173, 20);
            }
            g.setClip(0, 170, 176, 50);
            g.setColor(0xFFFFFF);
            String[] rows = GameState.wrap(this.text[op], f, 124);
            for (int i = 0; i < rows.length; i++) {
                g.drawString(rows[i], sp == 0 ? 48 : 4, 173 + i * f.getHeight(), 20);
            }
        } else if (op == 7) {
            this.drawGame(g);
        }
        g.setClip(0, 0, 176, 220);
    }

    // the digit panel: press the shown digits in order before the time gauge runs out
    private void drawGame(Graphics g) {
        g.setClip(0, 0, 176, 220);
        image(g, this.panel == null ? null : this.panel[0], 88, 100, 3);
        Image c = this.panel == null ? null : this.panel[1];
        int w = c == null ? 120 : c.getWidth(), h = c == null ? 6 : c.getHeight();
        // The gauge narrows with the time left; dividing by limit + 1 keeps the divisor nonzero
        // when limit is 0. For example, w 120, limit 3000 and elapsed 1500 give 120 * 1500 / 3001
        // = 59 px.
        g.setClip(88 - w / 2, 40, this.over ? 0 : w * (this.limit - this.elapsed) / (this.limit + 1), h);
        g.setColor(0xFF8000);
        g.fillRect(88 - w / 2, 40, w, h);
        image(g, c, 88 - w / 2, 40, 20);
        g.setClip(0, 0, 176, 220);
        for (int i = 0; i < this.digits.length; i++) {
            int[] r = this.digits[i];
            // A digit row with more than two ints sets its own x and y; otherwise digits sit 40 px
            // apart from x 28, at y 100.
            int x = r.length > 2 ? r[1] : 28 + 40 * i, y = r.length > 2 ? r[2] : 100;
            // Column 0 of digitImg is the look of a digit already pressed, column 1 the look of
            // one still pending.
            Image d = this.digitImg == null ? null : this.digitImg[r[0]][i < this.got ? 0 : 1];
            if (d != null) {
                g.drawImage(d, x, y, 3);
            } else {
                g.setColor(i < this.got ? 0xFFFF00 : 0xFFFFFF);
                g.drawString("" + r[0], x, y, 17);
            }
            if (i == this.got && !this.over && this.markImg != null && this.markSeq != null) {
                // The marker over the next digit changes frame every 40 ms of elapsed.
                image(g, this.markImg[this.markSeq[this.elapsed / 40 % this.markSeq.length]], x, y, 3);
            }
        }
    }

    private void strike(int k) {
        int tg = 1 - k;
        // The striker's EN drains over ticks 0 to 10.
        this.cur[2 + k] = this.lerp(this.en[k][0], this.en[k][1], 0, 10);
        if (this.t == 8) {
            play(this.fx[k == 0 && this.won ? 2 : k][0], 0, 0);
        }
        // A miss (negative damage) plays the target's animation 2 at HIT and leaves its HP
        // unchanged.
        if (this.dmg[tg] < 0) {
            if (this.t == HIT) {
                play(this.mech[tg], 2, 0);
            }
            return;
        }
        if (this.t == HIT) {
            // A guarding target (act 0) plays animation 3 and any other plays 1, with 1 as the
            // fallback.
            play(this.mech[tg], this.act[tg] == 0 ? 3 : 1, 1);
            play(this.fx[k == 0 && this.won ? 2 : k][1], 0, 0);
        }
        // HP drains over ticks 20 to 36 toward end(k); from 100 to 40, tick 28 shows 100 + (-60) *
        // 8 / 16 = 70.
        this.cur[tg] = this.lerp(this.hp[tg][0], this.end(k), HIT, HIT + 16);
    }

    private void next() {
        do {
            this.step++;
        } while (this.step < OPS.length && !this.wanted(OPS[this.step]));
        this.t = 0;
        if (this.step >= OPS.length) {
            this.done = true;
        } else if (OPS[this.step] == 8 || OPS[this.step] == 9) {
            int k = OPS[this.step] - 8;
            // The striker plays animation 4 plus the strike's offset from par, with a negative
            // offset counted as 0 and 4 as the fallback.
            play(this.mech[k], 4 + Math.max(0, par(k == 0 && this.won ? 2 : k, 1)), 4);
        }
    }

    private boolean wanted(int op) {
        if (op < 7 && (this.text == null || this.text[op] == null)) {
            return false;
        }
        // Caption 4 and side 1's explosion run only when the attack leaves side 1 at 0 HP or less.
        if (op == 4 || op == 10) {
            return this.end(0) <= 0;
        }
        // Captions 5 and 6 and the counter strike run only when a counter happens.
        if (op == 5 || op == 6 || op == 9) {
            return this.counter();
        }
        if (op == 11) {
            return this.counter() && this.end(1) <= 0;
        }
        // The mini-game needs limit >= 0 and digits; ops 0 to 3, 8 and 12 run whenever the checks
        // above allow them.
        return op != 7 || this.limit >= 0 && this.digits != null;
    }

    private boolean counter() {
        // A counter needs side 1's reaction code 2 and side 1 surviving the attack.
        return this.act[1] == 2 && this.end(0) > 0;
    }

    // HP of the side struck by strike k once it lands (unchanged on a miss)
    private int end(int k) {
        int tg = 1 - k;
        // A won mini-game makes strike 0 end at hp[2][0], the bonus strike's result; otherwise a
        // landed hit ends at the target's row index 1.
        return this.dmg[tg] < 0 ? this.hp[tg][0] : k == 0 && this.won ? this.hp[2][0] : this.hp[tg][1];
    }

    // strike j's animation index offset (i 1) or hit effect id (i 2)
    private int par(int j, int i) {
        // Strike 1 reads fxB from index 2, strike 0 reads fxA from index 0 and strike 2 reads fxA
        // from index 4; for example, strike 2's hit effect is fxA[6].
        return j == 1 ? this.fxB[2 + i] : this.fxA[(j == 2 ? 4 : 0) + i];
    }

    private int lerp(int a, int b, int t0, int t1) {
        return this.t <= t0 ? a : this.t >= t1 ? b : a + (b - a) * (this.t - t0) / (t1 - t0);
    }

    private static void play(SpriteAnimator a, int i, int fallback) {
        // When setAnimation returns a negative value for index i, the fallback index is played
        // instead.
        if (a != null && a.setAnimation(i) < 0) {
            a.setAnimation(fallback);
        }
    }

    private static void bar(Graphics g, int x, int y, int v, int max, int color) {
        g.setColor(0x404040);
        g.fillRect(x, y, 84, 4);
        g.setColor(color);
        // The fill is clamped to 0..max: v 50 of max 200 fills 84 * 50 / 200 = 21 px, and a max of
        // 0 or less draws an empty bar.
        g.fillRect(x, y, max > 0 ? 84 * Math.max(0, Math.min(v, max)) / max : 0, 4);
    }

    private static void image(Graphics g, Image img, int x, int y, int anchor) {
        if (img != null) {
            g.drawImage(img, x, y, anchor);
        }
    }

    private static SpriteAnimator load(String dir, int id, int mode, boolean play) {
        // A negative id gives null without reading. A missing image or frame set, or any
        // exception, also gives null; draw then shows a coloured rectangle in place of a unit and
        // nothing in place of an effect.
        if (id >= 0) {
            try {
                Image img = ResourceLoader.instance.loadImage(dir + id + ".bin");
                short[][][][] f = SpriteAnimator.shared.load(dir + id + ".ani");
                if (img != null && f != null && f.length > 0) {
                    SpriteAnimator a = new SpriteAnimator(img, f, 0, 0, mode);
                    a.playing = play;
                    return a;
                }
            } catch (Exception e) {
                System.out.println("battle anim error " + dir + id);
            }
        }
        return null;
    }
}
