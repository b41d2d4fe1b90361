/**
 * Runs one of six integer game formulas chosen by a code from 40 to 45; compute wraps the answer
 * in an array and returns null for any other code. The damage, hit-chance and level formulas use
 * only the input array. The bonus and the two lookups read the flags, values and table arrays
 * handed to the four-array constructor, which does not store its fourth array. The no-argument
 * constructor leaves those arrays null.
 */
public final class StatCalc
{

    /**
     * Indices into flags for the bonus multiplier and offset. They are public and static, so
     * changing them affects every instance.
     */
    public static byte scaleA = 6;
    public static byte scaleB = 7;
    private byte[] values;
    private short[] table;
    private byte[] flags;

    public StatCalc()
    {
    }

    public StatCalc(byte values[], short table[], byte flags[], short unused[])
    {
        super();
        this.values = values;
        this.table = table;
        this.flags = flags;
    }

    /**
     * p must be long enough for the chosen formula; calcHitChance, for example, reads p[16].
     */
    public final int[] compute(byte code, int p[])
    {
        int result[] = null;
        switch (code)
        {
            case 40:
                result = new int[1];
                result[0] = calcDamage(p);
                break;

            case 41:
                result = new int[1];
                result[0] = calcBonus(p);
                break;

            case 42:
                result = calcHitChance(p);
                break;

            case 43:
                result = new int[1];
                result[0] = lookupValue(p[0], p[1], p[2]);
                break;

            case 44:
                result = new int[1];
                result[0] = evaluate(p);
                break;

            case 45:
                result = new int[1];
                result[0] = calcLevel(p);
                break;
        }
        return result;
    }

    private static int calcDamage(int in[])
    {
        int out = 0;
        if (in[5] == 1)
        {
            // Takes half of in[0] scaled by in[1] percent, adds 10 per unit of in[6], and cuts the
            // total by in[7] percent. The result is divided by 8 or 2 depending on in[5]; any
            // other in[5] leaves 0.
            int temp = (in[0] * (100 + in[1]) / 200 + in[6] * 10) * (100 - in[7]) / 100;
            out = temp / 8;
        } else
        if (in[5] == 0)
        {
            int temp = (in[0] * (100 + in[1]) / 200 + in[6] * 10) * (100 - in[7]) / 100;
            out = temp / 2;
        }
        // The value is negated and raised to at least 10: a quotient of -50 gives 50, and one of
        // 50 gives 10.
        int temp2 = out * -1;
        out = temp2 >= 10 ? temp2 : 10;
        return out;
    }

    private int calcBonus(int in[])
    {
        int out = 0;
        switch (in[0])
        {
            case 30:
                out = (in[1] - in[2]) * flags[scaleA] + flags[scaleB];
                if (out < 0)
                {
                    out = 0;
                }
                break;

            case 31:
                // The integer division runs first: in[4] = 7, in[3] = 2 and level 3 give 3 * 3 =
                // 9. An in[3] of 0 throws ArithmeticException.
                int level = (in[1] - in[2]) * flags[scaleA] + flags[scaleB];
                if (level < 0)
                {
                    level = 0;
                }
                out = in[4] / in[3] * level;
                break;

            case 32:
                out = in[4] + 1;
                break;
        }
        return out;
    }

    private static int[] calcHitChance(int in[])
    {
        int out[] = new int[2];
        switch (in[16])
        {
            case 50:
                out[0] = 100;
                break;

            case 51:
                // With all inputs 0 the base is 50, and two thirds of it in integer steps gives
                // 33.
                out[0] = 50 * (100 + in[0] - in[12]) / 100 - in[6] + in[2];
                out[1] = 0;
                out[0] *= 2;
                out[0] /= 3;
                break;

            case 52:
                out[1] = 50 * (100 + in[8] - in[12]) / 100 - in[14] + in[10];
                out[0] = 100;
                break;
        }
        return out;
    }

    private static int calcLevel(int in[])
    {
        return in[0] + 10;
    }

    public final int lookupValue(int base, int step, int index)
    {
        int result = 0;
        // A negative step or an index outside 0..5 yields 0 instead of reading values; the index
        // must also fit the array.
        if (step >= 0 && index >= 0 && index <= 5)
        {
            result = base + step * values[index];
        }
        return result;
    }

    public final int evaluate(int args[])
    {
        int r = 0;
        if (args[1] >= 0 && args[2] >= 0 && args[2] <= 5)
        {
            r = args[0] + args[1] * table[args[2]];
        }
        return r;
    }

}
