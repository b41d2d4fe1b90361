import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The menu sub-screens: settings, help pages, about text, the start list (new game / continue)
 * with its continue prompt, and the in-battle save list. onKey() picks the screen named by
 * screenId, init() the one named by sceneKind (3 settings, 4 help, 5 about, 8 start list; any
 * other value the save list).
 */
public final class GameState {

    /** [0] music, [1] sound, [2] battle animation; 0 is on (for [2] the fight scene), 1 off. */
    public static byte[] soundSettings = new byte[3];
    public static int screenId;
    public static int sceneKind;
    /** Number of help pages "/help0.bin", "/help1.bin" ...; counted on the first help screen. */
    private static int helpPages;

    private static final String[] NAMES = { "音乐", "音效", "战斗动画" };
    private static final String[] TITLES = { "设置", "帮助", "关于" };
    private static final String[] START = { "新游戏", "继续游戏" };
    private static final String[] SAVE = { "储存当前进度" };
    private static final int PANEL = 0x242A45;
    private static final int MARK = 0x40C7D7;

    public int kind;
    /** Selected list entry or setting row; on the help screen the page number. */
    public int menuIndex;
    /** Set by the caller after each paint; tick() only animates painted frames. */
    public boolean redraw;
    /** Wrapped lines of the text on show; null makes drawPanel load it again. */
    public String[] dialog;
    public String dialogName;
    public int top;
    public int pageRows = 1;
    public int frame;

    public final void enterScreen() {
        this.reset(GameState.screenId);
    }

    public final void init() {
        this.reset(GameState.sceneKind);
    }

    private void reset(int kind) {
        this.kind = kind;
        this.menuIndex = 0;
        this.top = 0;
        this.frame = 0;
        this.dialog = null;
        this.redraw = false;
        // Help pages are counted once per run, probing at most 30 files. The count is at least 1,
        // so the modulo in onKey never divides by zero.
        if (kind == 4 && GameState.helpPages == 0) {
            int n = 0;
            while (n < 30 && ResourceLoader.instance.loadString(path("help" + n)) != null) {
                n++;
            }
            GameState.helpPages = Math.max(n, 1);
        }
    }

    private static String path(String name) {
        return "/" + name + ".bin";
    }

    public final void tick() {
        if (this.redraw) {
            this.redraw = false;
            this.frame++;
        }
    }

    /** Up/down (-1/-2, 2/8) and left/right (-3/-4, 4/6); the callers handle the soft keys. */
    public final void onKey(int key) {
        int step;
        boolean side = false;
        // Left and right fall through to up and down: they set side and then share the same step.
        switch (key) {
            case -3:
            case Canvas.KEY_NUM4:
                side = true;
            case -1:
            case Canvas.KEY_NUM2:
                step = -1;
                break;
            case -4:
            case Canvas.KEY_NUM6:
                side = true;
            case -2:
            case Canvas.KEY_NUM8:
                step = 1;
                break;
            default:
                return;
        }
        this.frame = 0;
        switch (this.kind) {
            case 3:
                if (side) {
                    // Flips the current row between 0 (on) and 1 (off); menuIndex is 0 to 2 here.
                    soundSettings[this.menuIndex] ^= 1;
                } else {
                    // Adding the row count keeps the sum positive before %, so up from row 0 wraps
                    // to row 2.
                    this.menuIndex = (this.menuIndex + step + 3) % 3;
                }
                return;
            case 4:
                this.menuIndex = (this.menuIndex + step + helpPages) % helpPages;
                return;
            case 5:
                if (!side && this.dialog != null) {
                    // The inner min can go negative when the text is shorter than a page; the
                    // outer max then holds top at 0.
                    this.top = Math.max(0, Math.min(this.top + step, this.dialog.length - this.pageRows));
                }
                return;
            default:
                // Kind 8 has two entries and the save list one; only up and down move in them.
                int n = this.kind == 8 ? START.length : SAVE.length;
                if (!side) {
                    this.menuIndex = (this.menuIndex + step + n) % n;
                }
        }
    }

    /** The start list (state 7) or, in battle, the save list. */
    public final void draw(Graphics g) {
        String[] items = this.kind == 8 ? START : SAVE;
        int lh = g.getFont().getHeight() + 10;
        int h = items.length * lh + 10;
        // Centres the list vertically. With a 12-pixel font, lh is 22 and two entries give h = 54.
        int y = (Screen.height - h) / 2;
        fillArea(g, Screen.width / 2 - 70, y, 140, h, PANEL);
        for (int i = 0; i < items.length; i++) {
            this.drawRow(g, i == this.menuIndex, Screen.width / 2 - 65, y + 5 + i * lh, 130, lh);
            // Anchor 17 is HCENTER|TOP; 20 below is LEFT|TOP and 24 is RIGHT|TOP.
            g.drawString(items[i], Screen.width / 2, y + 10 + i * lh, 17);
        }
    }

    /** State 8: asks whether to load the saved game. */
    public final void drawLoadPrompt(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Screen.width, Screen.height);
        fillArea(g, 0, Screen.height / 2 - 20, Screen.width, 40, PANEL);
        g.drawString("读取存档继续游戏？", Screen.width / 2, Screen.height / 2 - 5, 17);
    }

    public final void drawSettings(Graphics g) {
        int lh = g.getFont().getHeight() + 10;
        int x = 20, w = Screen.width - 40, y = (Screen.height - 5 * lh) / 2;
        fillArea(g, x, y, w, 5 * lh, PANEL);
        g.drawString(TITLES[0], Screen.width / 2, y + 5, 17);
        for (int i = 0; i < 3; i++) {
            int ry = y + (i + 1) * lh + 5;
            this.drawRow(g, i == this.menuIndex, x + 5, ry, w - 10, lh);
            g.drawString(NAMES[i], x + 12, ry + 5, 20);
            g.drawString((i == this.menuIndex ? "< " : "") + (soundSettings[i] == 0 ? "开" : "关")
                    + (i == this.menuIndex ? " >" : ""), x + w - 12, ry + 5, 24);
        }
    }

    /**
     * A text panel: titleRow 21 to 23 picks the title (settings, help, about), name the text
     * resource "/"+name+".bin" ('^' or a newline breaks a line). paged shows the help page number.
     */
    public final void drawPanel(Graphics g, int titleRow, String name, boolean paged) {
        Font f = g.getFont();
        int lh = f.getHeight() + 2;
        int x = 10, y = 30, w = Screen.width - 20, h = Screen.height - 80;
        // The help page name changes with menuIndex, so turning a page reloads the text and resets
        // the scroll.
        if (this.dialog == null || !name.equals(this.dialogName)) {
            String text = ResourceLoader.instance.loadString(path(name));
            this.dialog = wrap(text == null ? "" : text, f, w - 16);
            this.dialogName = name;
            this.top = 0;
        }
        // This is the rows left after the title, footer and margins, at least 1. With lh 14 and h
        // 240, (240 - 42 - 8) / 14 = 13.
        this.pageRows = Math.max(1, (h - 3 * lh - 8) / lh);
        fillArea(g, x, y, w, h, PANEL);
        // titleRow must be 21 to 23, or the TITLES index goes out of bounds.
        g.drawString(TITLES[titleRow - 21], Screen.width / 2, y + 5, 17);
        int by = y + lh + 10;
        for (int i = 0; i < this.pageRows && this.top + i < this.dialog.length; i++) {
            g.drawString(this.dialog[this.top + i], x + 8, by + i * lh, 20);
        }
        int fy = y + h - lh - 2;
        if (paged) {
            g.drawString("< " + (this.menuIndex + 1) + "/" + helpPages + " >", Screen.width / 2, fy, 17);
        }
        // scroll marks when the text runs past the panel
        g.setColor(MARK);
        if (this.top > 0) {
            g.fillTriangle(x + w - 12, by - 3, x + w - 8, by - 8, x + w - 4, by - 3);
        }
        if (this.top + this.pageRows < this.dialog.length) {
            g.fillTriangle(x + w - 12, fy, x + w - 8, fy + 5, x + w - 4, fy);
        }
    }

    private void drawRow(Graphics g, boolean selected, int x, int y, int w, int h) {
        // the highlight blinks off for 2 of every 8 painted frames
        if (selected && this.frame % 8 < 6) {
            g.setColor(MARK);
            g.fillRect(x, y, w, h);
        }
        g.setColor(0xFFFFFF);
    }

    static String[] wrap(String text, Font f, int width) {
        Vector lines = new Vector();
        int n = text.length(), start = 0, w = 0;
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            boolean brk = c == '^' || c == '\n' || c == '\r';
            int cw = brk ? 0 : f.charWidth(c);
            // A line breaks before a character that would overflow only if the line already holds
            // one. A character wider than the whole width then gets a line of its own instead of
            // looping.
            if (brk || (w + cw > width && i > start)) {
                lines.addElement(text.substring(start, i));
                // CR LF counts as one break, not two.
                if (c == '\r' && i + 1 < n && text.charAt(i + 1) == '\n') {
                    i++;
                }
                // After a break character, that character is dropped. After an overflow, the
                // character starts the next line, and its width is added just below.
                start = brk ? i + 1 : i;
                w = 0;
            }
            w += cw;
        }
        // Text ending in a break adds no empty last line; empty text gives no lines at all.
        if (start < n) {
            lines.addElement(text.substring(start));
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    /** Soft-key captions under a menu sub-screen; help and about (states 5, 6) only go back. */
    public static void drawOverlay(Graphics g) {
        g.setColor(0xFFFFFF);
        if (Screen.state != 5 && Screen.state != 6) {
            // Anchor 36 is LEFT|BOTTOM and 40 is RIGHT|BOTTOM.
            g.drawString("确定", 4, Screen.height - 2, 36);
        }
        g.drawString("返回", Screen.width - 4, Screen.height - 2, 40);
    }

    /** A filled box with a white frame; the colour is left white for the text drawn on it. */
    public static void fillArea(Graphics g, int x, int y, int w, int h, int rgb) {
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
        g.setColor(0xFFFFFF);
        // The frame is drawn one pixel smaller, so it lies inside the filled box.
        g.drawRect(x, y, w - 1, h - 1);
    }
}
