import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageAnimation {

    public byte hitCount;
    public short lastIndex;
    public DialogBox sequence;

    public StageAnimation() {
        this.hitCount = 0;
        this.lastIndex = -1;
    }

    public StageAnimation(Image[] images, String[] texts, int[] data, byte[][] rects) {
        this.hitCount = 0;
        this.lastIndex = -1;
        this.sequence = new DialogBox(images, data, texts, 0, Screen.height - 40, true);
    }

    public final void draw(Graphics g) {
        this.sequence.draw(g, Screen.width, Screen.height);
    }

    /**
     * Advances the dialog one step and returns false once it is finished. Each new position whose
     * code is -2 adds one to hitCount; lastIndex keeps a position from being counted twice.
     */
    public final boolean update() {
        if (!this.sequence.isFinished()) {
            if (this.sequence.codes[this.sequence.index] == -2 &&
                this.lastIndex != this.sequence.index) {
                this.lastIndex = this.sequence.index;
                ++this.hitCount;
            }
            this.sequence.advance();
            return true;
        } else {
            return false;
        }
    }
}
