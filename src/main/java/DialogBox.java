import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Box at the bottom of the screen that shows one line at a time, wrapped to its width, with the
 * speaker's face standing on its top edge. Each paint reveals one more character (typewriter);
 * advance()/nextLine() and update() (a key on a hint, state 34) are the key-driven steps.
 */
public final class DialogBox {

    public Image[] faces;
    /** Speaker (face index) of each line; a negative value shows no face. */
    public int[] speakers;
    public String[] lines;
    /** Current line; index and lineIndex always hold the same value. */
    public short index;
    public int lineIndex;
    public int x;
    public int y;
    /** true: the line appears one character per frame; false: all at once. */
    public boolean typewriter;
    /** Characters of the current line shown so far. */
    public int shown;
    public boolean finished;
    public Font font;
    /** Start offset of each wrapped row of the current line, wrapped to wrapWidth. */
    private int[] rowStarts;
    private int rowCount;
    private int wrapWidth;

    public DialogBox(Image[] faces, int[] speakers, String[] lines, int x, int y, boolean typewriter) {
        this.faces = faces;
        this.speakers = speakers;
        this.lines = lines;
        this.x = x;
        this.y = y;
        this.typewriter = typewriter;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // With no lines the box starts finished and draw shows nothing.
        this.finished = lines.length == 0;
        if (!this.finished) {
            this.setLine(0);
        }
    }

    private void setLine(int line) {
        this.lineIndex = line;
        this.index = (short) line;
        // In typewriter mode the new line starts with no characters shown.
        this.shown = this.typewriter ? 0 : this.lines[line].length();
        // Clearing rowStarts makes the next draw wrap the new line.
        this.rowStarts = null;
    }

    /** The box fills x..w and y..h. */
    public final void draw(Graphics g, int w, int h) {
        if (this.lines.length == 0) {
            return;
        }
        String text = this.lines[this.lineIndex];
        int boxW = w - this.x;
        int boxH = h - this.y;
        int face = this.speakers[this.lineIndex];
        if (this.faces != null && face >= 0 && face < this.faces.length && this.faces[face] != null) {
            // The face is bottom-anchored at the box's top edge, so it stands above the box.
            g.drawImage(this.faces[face], this.x + 2, this.y, Graphics.LEFT | Graphics.BOTTOM);
        }
        g.setColor(0x102050);
        g.fillRect(this.x, this.y, boxW, boxH);
        g.setColor(0xffffff);
        g.drawRect(this.x, this.y, boxW - 1, boxH - 1);

        if (this.rowStarts == null || this.wrapWidth != boxW - 8) {
            this.wrap(text, boxW - 8);
        }
        // One character per draw call, so the reveal speed follows the paint rate.
        if (this.shown < text.length()) {
            ++this.shown;
        }
        // Show the rows that fit, ending with the one being revealed.
        int rowH = this.font.getHeight();
        int fit = Math.max(1, (boxH - 4) / rowH);
        int last = this.rowCount - 1;
        // The last row drawn is the last one that has started to show.
        while (last > 0 && this.rowStarts[last] >= this.shown) {
            --last;
        }
        // Only the rows that fit are drawn, ending with that row, so the text scrolls up.
        int first = Math.max(0, last - fit + 1);
        g.setFont(this.font);
        for (int r = first; r <= last; ++r) {
            int start = this.rowStarts[r];
            int end = r + 1 < this.rowCount ? this.rowStarts[r + 1] : text.length();
            if (end > this.shown) {
                end = this.shown;
            }
            g.drawSubstring(text, start, end - start, this.x + 4, this.y + 3 + (r - first) * rowH,
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    private void wrap(String text, int width) {
        this.wrapWidth = width;
        // At most one row starts per character. rowStarts[0] stays 0.
        this.rowStarts = new int[text.length() + 1];
        this.rowCount = 1;
        int rowW = 0;
        for (int i = 0; i < text.length(); ++i) {
            int cw = this.font.charWidth(text.charAt(i));
            // A row breaks at any character, not at words. The rowW check keeps a character wider
            // than the box on a row of its own.
            if (rowW > 0 && rowW + cw > width) {
                this.rowStarts[this.rowCount++] = i;
                rowW = 0;
            }
            rowW += cw;
        }
    }

    public final void update() {
        this.advance();
    }

    /** Shows the rest of the line; if it is already all shown, goes to the next line or finishes. */
    public final void advance() {
        if (this.finished) {
            return;
        }
        if (this.shown < this.lines[this.lineIndex].length()) {
            this.shown = this.lines[this.lineIndex].length();
        } else {
            this.nextLine();
        }
    }

    /** Goes to the next line; past the last line the box is finished. */
    public final void nextLine() {
        if (this.isLastLine()) {
            // lineIndex stays on the last line, so draw keeps showing it.
            this.finished = true;
        } else {
            this.setLine(this.lineIndex + 1);
        }
    }

    public final boolean isFinished() {
        return this.finished;
    }

    public final boolean isLastLine() {
        return this.lineIndex >= this.lines.length - 1;
    }
}
