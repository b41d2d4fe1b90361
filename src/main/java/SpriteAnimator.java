/*
 * Reads animation tables from a binary resource and plays one animation at a time from a sprite
 * sheet. load parses the resource into a four-level short array of animations, then frames, then
 * rows, where row 0 of a frame is a header and each later row describes one image part; the result
 * is passed to setFrames or the constructor. setAnimation picks an animation, and update advances
 * its frames by Screen.frameDelay against each frame's duration. draw cuts each part out of the
 * image, as stored in mode 0 or mirrored in mode 1.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimator {

    public static SpriteAnimator shared = new SpriteAnimator();
    public byte animIndex;
    public boolean playing;
    private Image image;
    private short[][][][] frames;
    private byte frameIndex;
    private int timer;
    /**
     * Never set to true here, so every animation stops once its last frame's duration ends.
     */
    private boolean loop;
    private InputStream stream;
    private DataInputStream dataStream;
    /**
     * Mode 0 draws the parts as stored and mode 1 mirrors them horizontally; any other value draws
     * nothing.
     */
    private byte mode;
    private short offsetX;
    private short offsetY;
    /**
     * Top-left origin of the current frame, computed by draw from the given position, the offsets
     * and the frame header.
     */
    private short drawX;
    private short drawY;

    public SpriteAnimator() {
        this.loop = false;
        this.stream = null;
        this.dataStream = null;
    }

    public SpriteAnimator(Image image, short[][][][] frames, int offsetX, int offsetY, int mode) {
        this.loop = false;
        this.stream = null;
        this.dataStream = null;
        this.image = image;
        this.frames = frames;
        this.init(offsetX, offsetY, mode);
    }

    public final void setFrames(short[][][][] frames) {
        if (this.frames != frames) {
            this.frames = frames;
        }
    }

    /**
     * Reads a 16-bit frame count, then that many frame records in sequence.
     */
    private short[][][] readAnimation() {
        short count = readShort(this.dataStream);
        short[][][] frame = new short[count][][];
        for (int i = 0; i < count; ++i) {
            frame[i] = this.readFrame();
        }
        return frame;
    }

    /**
     * A frame record holds nine 16-bit values, the ninth being the part count, followed by six
     * values per part. The header row reorders the first eight: [0] is the fourth value, [1] the
     * third and serves as the duration in update, [2] and [3] the first two and serve as the draw
     * offset, [4] and [5] the fifth and sixth, and [6] and [7] the seventh minus the fifth and the
     * eighth minus the sixth.
     */
    private short[][] readFrame() {
        short x0 = readShort(this.dataStream);
        short y0 = readShort(this.dataStream);
        short x1 = readShort(this.dataStream);
        short y1 = readShort(this.dataStream);
        short w0 = readShort(this.dataStream);
        short h0 = readShort(this.dataStream);
        short w1 = readShort(this.dataStream);
        short h1 = readShort(this.dataStream);
        short sub = readShort(this.dataStream);

        short[][] result = new short[sub + 1][];

        for (int i = 0; i < sub + 1; ++i) {
            int x, y;
            if (i == 0) {
                // header row of the frame
                result[i] = new short[8];
                result[0][0] = y1;
                result[0][1] = x1;
                result[0][2] = x0;
                result[0][3] = y0;
                result[0][4] = w0;
                result[0][5] = h0;
                result[0][6] = (short) (w1 - w0);
                result[0][7] = (short) (h1 - h0);
            } else {
                result[i] = new short[6];
                // Part row layout: [0] and [1] are the source x and y in the image, [2] and [3]
                // the width and height as end minus start, and [4] and [5] the position relative
                // to the frame origin. Example: the values 5, 7, 10, 20, 40, 28 give source (10,
                // 20), size 30 × 8, placed at (5, 7).
                x = readShort(this.dataStream);
                y = readShort(this.dataStream);
                result[i][0] = w0 = readShort(this.dataStream);
                result[i][1] = h0 = readShort(this.dataStream);
                result[i][2] = (short) ((w1 = readShort(this.dataStream)) - w0);
                result[i][3] = (short) ((h1 = readShort(this.dataStream)) - h0);
                result[i][4] = (short) x;
                result[i][5] = (short) y;
            }
        }

        return result;
    }

    /**
     * Opens the named resource, reads a 16-bit animation count and then each animation, and
     * returns the tables without storing them in this instance. Because readShort catches its own
     * read errors, a short stream yields zero values here instead of an exception.
     */
    public final short[][][][] load(String name) {
        this.stream = BattleCanvas.openResource(this.getClass(), name);
        this.dataStream = new DataInputStream(this.stream);
        short count = readShort(this.dataStream);
        short[][][][] frames = null;

        try {
            frames = new short[count][][][];
            for (int i = 0; i < count; ++i) {
                frames[i] = this.readAnimation();
            }
            this.dataStream.close();
        } catch (IOException err) {
            err.printStackTrace();
        }

        return frames;
    }

    private void init(int offsetX, int offsetY, int mode) {
        this.animIndex = 0;
        this.playing = true;
        this.offsetX = (short) offsetX;
        this.offsetY = (short) offsetY;
        this.mode = (byte) mode;
        this.frameIndex = 0;
    }

    /**
     * Returns 0 after switching, or -1 for an index outside frames, leaving the state unchanged.
     * An animation with no frames also gives -1, but only after animIndex and playing are set. The
     * timer is not reset, so time left over from the previous frame carries into frame 0.
     */
    public final int setAnimation(int index) {
        if (index < this.frames.length && index >= 0) {
            if (index != this.animIndex) {
                this.animIndex = (byte) index;
            }
            this.playing = true;
            return this.setFrame(0);
        } else {
            return -1;
        }
    }

    /**
     * Each call first checks whether the current frame's duration (header [1]) has elapsed, moving
     * at most one frame, then adds Screen.frameDelay. With a duration of 90 and a 30 ms delay the
     * timer goes 30, 60, 90, and the fourth call subtracts 90 and steps to the next frame. A timer
     * that turns negative on overflow is set to 1000.
     */
    public final void update() {
        if (this.playing) {
            if (this.timer >= this.frames[this.animIndex][this.frameIndex][0][1]) {
                this.timer -= this.frames[this.animIndex][this.frameIndex][0][1];
                if (this.frameIndex < this.frames[this.animIndex].length - 1) {
                    ++this.frameIndex;
                } else {
                    if (!this.loop) {
                        this.playing = false;
                    }
                    this.frameIndex = 0;
                }
            }

            this.timer += Screen.frameDelay;
            if (this.timer < 0) {
                this.timer = 1000;
            }
        }
    }

    public final boolean hasFlag() {
        // True when header [7], the eighth value minus the sixth in the file, is non-zero for the
        // current frame.
        if (this.frames[this.animIndex][this.frameIndex][0][7] != 0) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isLastFrame() {
        if (this.frameIndex == this.frames[this.animIndex].length - 1) {
            return true;
        } else {
            return false;
        }
    }

    private int setFrame(int frame) {
        // An out-of-range frame returns -1 and keeps the current frame.
        if (frame < this.frames[this.animIndex].length && frame >= 0) {
            this.frameIndex = (byte) frame;
            return frame;
        } else {
            return -1;
        }
    }

    /**
     * Draws nothing once playback has stopped. Both modes first set the clip to a fixed 176 × 220
     * area, because mode 0 leaves the clip set to the last part it drew.
     */
    public final void draw(Graphics g, int x, int y, int shadow) {
        if (this.playing) {
            this.drawX = (short) (x + this.offsetX + this.frames[this.animIndex][this.frameIndex][0][2]);
            this.drawY = (short) (y + this.offsetY + this.frames[this.animIndex][this.frameIndex][0][3]);

            switch (this.mode) {
                case 0:
                    g.setClip(0, 0, 176, 220);
                    for (byte i = 1; i < this.frames[this.animIndex][this.frameIndex].length; ++i) {
                        // A part at source y 0, width 60, height 5 or 2 is drawn as a shadow
                        // ellipse when shadow is 1, and is never taken from the image.
                        if (this.frames[this.animIndex][this.frameIndex][i][1] == 0 && this.frames[this.animIndex][this.frameIndex][i][2] == 60 && (this.frames[this.animIndex][this.frameIndex][i][3] == 5 || this.frames[this.animIndex][this.frameIndex][i][3] == 2)) {
                            if (shadow == 1) {
                                g.setColor(0);
                                // The shadow is a 61 × 10 ellipse whose top lies 5 pixels above
                                // the part position; the two lines span x + 27 to x + 34 at its
                                // top edge and four pixels lower.
                                g.fillArc(this.drawX + this.frames[this.animIndex][this.frameIndex][i][4], this.drawY + this.frames[this.animIndex][this.frameIndex][i][5] - 5, 61, 10, 0, 360);
                                g.drawLine(this.drawX + this.frames[this.animIndex][this.frameIndex][i][4] + 27, this.drawY + this.frames[this.animIndex][this.frameIndex][i][5] - 5, this.drawX + this.frames[this.animIndex][this.frameIndex][i][4] + 34, this.drawY + this.frames[this.animIndex][this.frameIndex][i][5] - 5);
                                g.drawLine(this.drawX + this.frames[this.animIndex][this.frameIndex][i][4] + 27, this.drawY + this.frames[this.animIndex][this.frameIndex][i][5] - 1, this.drawX + this.frames[this.animIndex][this.frameIndex][i][4] + 34, this.drawY + this.frames[this.animIndex][this.frameIndex][i][5] - 1);
                            }
                        } else if (this.image != null) {
                            // The clip limits drawing to the part's destination rectangle, and the
                            // whole image is shifted back by the part's source position so that
                            // the source region lands inside that rectangle.
                            g.setClip(this.drawX + this.frames[this.animIndex][this.frameIndex][i][4], this.drawY + this.frames[this.animIndex][this.frameIndex][i][5], this.frames[this.animIndex][this.frameIndex][i][2], this.frames[this.animIndex][this.frameIndex][i][3]);
                            g.drawImage(this.image, this.drawX - this.frames[this.animIndex][this.frameIndex][i][0] + this.frames[this.animIndex][this.frameIndex][i][4], this.drawY - this.frames[this.animIndex][this.frameIndex][i][1] + this.frames[this.animIndex][this.frameIndex][i][5], 0);
                        }
                    }
                    break;
                case 1:
                    g.setClip(0, 0, 176, 220);
                    for (byte i = 1; i < this.frames[this.animIndex][this.frameIndex].length; ++i) {
                        if (this.frames[this.animIndex][this.frameIndex][i][1] == 0 && this.frames[this.animIndex][this.frameIndex][i][2] == 60 && (this.frames[this.animIndex][this.frameIndex][i][3] == 5 || this.frames[this.animIndex][this.frameIndex][i][3] == 2)) {
                            if (shadow == 1) {
                                g.setColor(0);
                                g.fillArc(this.drawX - this.frames[this.animIndex][this.frameIndex][i][4] - 60 - 5, this.drawY + this.frames[this.animIndex][this.frameIndex][i][5] - 5, 70, 10, 0, 360);
                                g.drawLine(this.drawX - this.frames[this.animIndex][this.frameIndex][i][4] - 60 - 5 + 27, this.drawY + this.frames[this.animIndex][this.frameIndex][i][5] - 5, this.drawX - this.frames[this.animIndex][this.frameIndex][i][4] - 60 - 5 + 34, this.drawY + this.frames[this.animIndex][this.frameIndex][i][5] - 5);
                                g.drawLine(this.drawX - this.frames[this.animIndex][this.frameIndex][i][4] - 60 - 5 + 27, this.drawY + this.frames[this.animIndex][this.frameIndex][i][5] - 1, this.drawX - this.frames[this.animIndex][this.frameIndex][i][4] - 60 - 5 + 34, this.drawY + this.frames[this.animIndex][this.frameIndex][i][5] - 1);
                            }
                        } else if (this.frames[this.animIndex][this.frameIndex][i][2] != 176) {
                            // Transform 2 is TRANS_MIRROR and anchor 24 is TOP|RIGHT, so each
                            // part's right edge sits at drawX minus its x offset and the part
                            // extends leftward, mirroring the layout of mode 0. Parts exactly 176
                            // pixels wide are skipped in this mode.
                            g.drawRegion(this.image, this.frames[this.animIndex][this.frameIndex][i][0], this.frames[this.animIndex][this.frameIndex][i][1], this.frames[this.animIndex][this.frameIndex][i][2], this.frames[this.animIndex][this.frameIndex][i][3], 2, this.drawX - this.frames[this.animIndex][this.frameIndex][i][4], this.drawY + this.frames[this.animIndex][this.frameIndex][i][5], 24);
                        }
                    }
                    break;
            }
        }

    }

    // reads an unsigned little-endian 16-bit value
    private static short readShort(DataInputStream stream) {
        short[] bytes = new short[2];

        try {
            for (int i = 0; i < 2; ++i) {
                bytes[i] = (short) stream.readByte();
                // readByte returns a signed value, so negative bytes are lifted into 0 to 255.
                if (bytes[i] < 0) {
                    bytes[i] = (short) (256 + bytes[i]);
                }
            }
        } catch (IOException err) {
            err.printStackTrace();
        }

        // Example: the bytes 0x34, 0x12 give 0x1234 = 4660. A read error is printed, and any byte
        // not yet read counts as 0.
        return (short) (bytes[0] + (short) (bytes[1] << 8));
    }
}
