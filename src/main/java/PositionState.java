/**
 * Stores an origin point, a type and byte fields for direction, step and speed; reset fills all of
 * them, setting direction and step to 0 and speed to 1, and marks the object active.
 */
public final class PositionState {

    public boolean active = false;
    public int originX;
    public int originY;
    public byte speed;
    public byte direction;
    public byte step;
    public byte type;

    public final void reset(int x, int y, int type) {
        this.originX = x;
        this.originY = y;
        this.type = (byte) type;
        this.direction = 0;
        this.step = 0;
        this.speed = 1;
        this.active = true;
    }
}
