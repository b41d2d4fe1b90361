/*
 * Drives a DialogBox placed 40 pixels above the bottom of the screen, advancing it one step per
 * update call and counting in hitCount how many distinct lines have speaker -2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageAnimation {

    public byte hitCount;
    public short lastIndex;
    public DialogBox dialog;

    /**
     * This constructor leaves dialog null, so a dialog must be assigned before draw or update is
     * called.
     */
    public StageAnimation() {
        this.hitCount = 0;
        this.lastIndex = -1;
    }

    public StageAnimation(Image[] faces, String[] texts, int[] speakers, byte[][] rects) {
        this.hitCount = 0;
        this.lastIndex = -1;
        // faces, speakers and texts go to the dialog; rects is not used.
        this.dialog = new DialogBox(faces, speakers, texts, 0, Screen.height - 40, true);
    }

    public final void draw(Graphics g) {
        this.dialog.draw(g, Screen.width, Screen.height);
    }

    public final boolean update() {
        // Returns false once the dialog is finished. lastIndex keeps a line from being counted
        // again on calls where advance leaves the index unchanged.
        if (!this.dialog.isFinished()) {
            if (this.dialog.speakers[this.dialog.index] == -2 &&
                this.lastIndex != this.dialog.index) {
                this.lastIndex = this.dialog.index;
                ++this.hitCount;
            }
            this.dialog.advance();
            return true;
        } else {
            return false;
        }
    }
}
