/**
 * The game's one random generator and its integer trigonometry. The generator is written out
 * rather than taken from java.util.Random so that the two Bluetooth peers, which seed it alike,
 * draw the same numbers whatever VM each phone runs.
 */
public final class RandomSource
{

    private static final long MULTIPLIER = 0x5DEECE66DL;
    private static final long MASK = (1L << 48) - 1;
    // sin of 0..64 units (a quarter turn of 256 units), scaled by 256; the other quarters mirror it,
    // since CLDC 1.1 has no Math.sin.
    private static final short[] quarterSine =
    {
        0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92, 98, 104, 109, 115, 121, 126,
        132, 137, 142, 147, 152, 157, 162, 167, 172, 177, 181, 185, 190, 194, 198, 202, 206, 209,
        213, 216, 220, 223, 226, 229, 231, 234, 237, 239, 241, 243, 245, 247, 248, 250, 251, 252,
        253, 254, 255, 255, 256, 256, 256
    };
    private static long seed;

    /**
     * Seeds from the clock at start-up, then throws away the first draws: seeds taken a few
     * milliseconds apart give nearly the same first numbers.
     */
    public static final void initialize(int discard)
    {
        setSeed(System.currentTimeMillis());
        // A discard of zero or less leaves the generator at the clock seed, with no draws thrown
        // away.
        while (discard-- > 0)
        {
            next();
        }
    }

    public static final void setSeed(long value)
    {
        // The seed is scrambled with the multiplier and cut to 48 bits, so two equal values give
        // equal sequences.
        seed = (value ^ MULTIPLIER) & MASK;
    }

    /**
     * Both Bluetooth peers call this with their own seed first, so the fold must not depend on the
     * order of its arguments.
     */
    public static final int combine(int a, int b)
    {
        // Addition gives the same result in either order, and overflow wraps alike on both peers.
        return a + b;
    }

    /** A number from lo up to, but not including, hi. */
    public static final int nextInt(int lo, int hi)
    {
        // next() is never negative, so the result runs from lo to hi - 1, e.g. nextInt(3, 7) gives
        // 3..6; hi must exceed lo, since hi == lo divides by zero.
        return lo + next() % (hi - lo);
    }

    /** Distance of two colour bytes for the kit clash test. */
    public static final int magnitude(int difference)
    {
        return difference < 0 ? -difference : difference;
    }

    /** angle in 256 units a turn; the result is scaled by 256. */
    public static final int sin(int angle)
    {
        angle &= 255;
        if (angle < 128)
        {
            // The second half of the rising half-turn mirrors the first: angle 100 reads entry 28,
            // and angle 64 reads the peak 256.
            return quarterSine[angle <= 64 ? angle : 128 - angle];
        }
        angle -= 128;
        return -quarterSine[angle <= 64 ? angle : 128 - angle];
    }

    public static final int cos(int angle)
    {
        // A quarter turn is 64 units, so cos(0) = sin(64) = 256.
        return sin(angle + 64);
    }

    // 31 random bits from the 48-bit linear congruential step java.util.Random documents.
    private static final int next()
    {
        // + binds tighter than &, so the mask cuts the whole sum; overflow in the product leaves
        // the low 48 bits intact.
        seed = seed * MULTIPLIER + 0xBL & MASK;
        // Only the top 31 of the 48 bits are kept, so the result is never negative.
        return (int) (seed >>> 17);
    }
}
