public final class Gauge
{

    public int max;
    public int start;
    public int step;

    /**
     * current and start both begin at s, and full starts false.
     */
    public Gauge(int s, int m, int st)
    {
        full = false;
        current = start = s;
        max = m;
        step = st;
    }

    public int current;
    public boolean full;
}
