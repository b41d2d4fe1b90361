public final class Gauge
{

    public int y;
    public int start;
    public int step;

    /**
     * current and start both begin at start, and arrived starts false.
     */
    public Gauge(int start, int y, int step)
    {
        arrived = false;
        current = this.start = start;
        this.y = y;
        this.step = step;
    }

    public int current;
    public boolean arrived;
}
