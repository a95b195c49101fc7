package app.gfx;

/**
 * Fixed-point (15 fraction bits) maths, allocation accounting and a small random
 * number generator. Base class for the classes that use these static helpers.
 */
public class FixedMath {
    public static int[] tempInts;
    /** Byte counter: the alloc helpers subtract from it, trackBytes/trackInts add to it. */
    public static int allocatedBytes = 0;
    public static int wallCell;

    /** Random-number state: a small lagged-Fibonacci generator. */
    static short[] rngState;
    static int rngIndexA, rngIndexB;

    /** Quarter-wave sine table, 8193 entries (index 8192 = 90 degrees, 32767 = 1.0). */
    public static short[] sineTable;

    /** CORDIC arctangent steps (45 degrees = 32768). */
    static final int[] cordicSteps = {
            1 << 15, 19344, 10220, 5188, 2604, 1303, 651, 325,
            162, 81, 40, 20, 10, 5, 2, 1
    };

    /** Subtract a byte count from allocatedBytes. */
    static final void reserveBytes(int count) { allocatedBytes -= count; }

    /** Allocate a byte array and track its size. */
    static final byte[] allocBytes(int count) { reserveBytes(count); return new byte[count]; }

    /** Allocate a short array and track its size. */
    static final short[] allocShorts(int count) { reserveBytes(count << 1); return new short[count]; }

    /** Allocate an int array and track its size. */
    static final int[] allocInts(int count) { reserveBytes(count << 2); return new int[count]; }

    /** Interpolate between two 0xAARRGGBB colours. fraction is 0..32768. */
    public static final int lerpColor(int from, int to, int fraction) {
        if (from == to) return from;
        int rFrom = (from >> 16) & 255, gFrom = (from >> 8) & 255, bFrom = from & 255;
        int rTo = (to >> 16) & 255, gTo = (to >> 8) & 255, bTo = to & 255;
        int result = 0xff000000;
        result += (rFrom + (((rTo - rFrom) * fraction) >> 15)) << 16;
        result += (gFrom + (((gTo - gFrom) * fraction) >> 15)) << 8;
        result += bFrom + (((bTo - bFrom) * fraction) >> 15);
        return result;
    }

    public static final void trackBytes(byte[] data) { allocatedBytes += data.length; }
    public static final void trackInts(int[] data) { allocatedBytes += (data.length << 2); }
    public static final void fail(String s) { }

    /** Inverse sine: asin(value) in fixed point, result in [-8192, 8192] (90 deg = 8192). */
    public final int asinFixed(int value) {
        boolean negative = value < 0;
        if (negative) value = -value;
        if (value >= 32768) return negative ? -8192 : 8192; // |value| == 1 -> ±90 degrees
        short key = (short) value;
        short[] keys = sineTable;
        int lo = 0, hi = keys.length - 1, mid, diff;
        while (hi > lo) {
            mid = (lo + hi) >> 1;
            diff = key - keys[mid];
            if (diff < 0) hi = mid - 1;
            else if (diff > 0) lo = mid + 1;
            else return negative ? -mid : mid; // exact table hit
        }
        return negative ? -lo : lo;
    }

    /** Angle of the vector (x, y) in fixed point, result range [-16384, 16384]. */
    public final int atan2(int x, int y) {
        int len = isqrt(((long) x * x + (long) y * y) >> 15); // length of vector
        return quadrantAngle(x, y, len);
    }

    /** asin(y / hyp), mirrored into the other half when x is negative. */
    public final int quadrantAngle(int y, int x, int hyp) {
        if (hyp == 0) return 0;
        int angle = asinFixed(div(y, hyp));
        if (x < 0) {
            if (angle >= 0) angle = 16384 - angle; // 180 degrees
            else angle = -16384 - angle;           // -180 degrees
        }
        return angle;
    }

    /** asin(x / hyp), with the remaining side sqrt(hyp^2 - x^2) as the sign test. */
    public final int slopeAngle(int x, int hyp) {
        int other = isqrt(((long) hyp * hyp - (long) x * x) >> 15); // remaining side
        return quadrantAngle(x, other, hyp);
    }

    /** Cosine of an angle in fixed point (32768 units = full circle). */
    public static final int cos(int angle) { return sin(angle + 8192); }

    /** Hypotenuse length sqrt(x^2 + y^2) in fixed point. */
    public static final int distance(int x, int y) {
        return isqrt(((long) x * x + (long) y * y) >> 15); // length of the vector (x, y)
    }

    /** Cheap distance approximation without a square root. */
    public static final int approxDistance(int a, int b) {
        if (a < 0) a = -a;       // absolute values
        if (b < 0) b = -b;
        if (b < a) { int t = a; a = b; b = t; } // ensure a <= b
        return mulFixed(30842, b) + mulFixed(13434, a);
    }

    /** Fixed point divide: (a << 15) / b. */
    public static final int div(int a, int b) {
        return (int) (((long) a << 15) / b);
    }

    /** Reciprocal of b in fixed point: (1 << 45) / b. */
    public static final int reciprocal(int b) { return (int) ((1L << 45) / b); }

    public static final void initTempInts() { }

    /** Widening multiply of two ints into a long. */
    public static final long multiplyLong(int a, int b) { return ((long) a) * b; }

    public static final int toInt(long value) { return (int) value; }

    /** Fixed point multiply (a * b) >> 15, with 64-bit precision to avoid overflow. */
    public static final int mulFixed(int a, int b) {
        return (int) ((((long) a) * b) >> 15);
    }

    /** Pseudo-random int in 0..32767 via a lagged-Fibonacci generator. */
    public static final int nextRandom() {
        short[] table = rngState; // initialise lazily, seeded from the clock
        if (table == null) {
            rngState = table = new short[55];
            short value = (short) System.currentTimeMillis();
            for (int i = 0; i < 55; i++) { table[i] = value; value += 9973; }
            rngIndexA = 23;   // coprime offsets in 0..54
            rngIndexB = 54;
            for (int i = 55; i-- > 0;) nextRandom(); // warm up
        }
        rngIndexA = (rngIndexA == 0) ? 54 : rngIndexA - 1;
        rngIndexB = (rngIndexB == 0) ? 54 : rngIndexB - 1;
        table[rngIndexB] = (short) (table[rngIndexB] + table[rngIndexA]); // add the lagged entry
        return table[rngIndexB] & 32767; // discard the top bit
    }

    /** Random int in [minimum, maximum] inclusive. */
    public static final int randomRange(int minimum, int maximum) {
        return minimum + mulFixed(nextRandom(), maximum - minimum + 1);
    }

    /** Sine of a fixed-point angle, via the quarter-wave sine table. */
    public static final int sin(int angle) {
        int index = angle & 8191;
        if ((angle & 8192) != 0) index = 8192 - index; // mirror the second and fourth quarter
        int result = sineTable[index];
        if ((angle & 16384) != 0) result = -result;    // negate the second half-circle
        return result;
    }

    /** Build the quarter-wave sine table with CORDIC. */
    public static final void initSineTable() {
        short[] table = allocShorts(8193);
        boolean useCordic = true;
        if (useCordic) {
            for (int i = 1; i < 8192; i++) table[i] = (short) computeSine(i);
            table[8192] = Short.MAX_VALUE;
        }
        sineTable = table;
    }

    /** Compute sine for a quarter-turn slot using CORDIC rotations. */
    public static final int computeSine(int quarterStep) {
        quarterStep <<= 3; // scale to CORDIC angle units
        int target = 0;
        // 19898 is the CORDIC gain (about 0.6073) in fixed point
        int cosine = 19898, sine = 0;
        for (int iter = 0; iter < 16; iter++) {
            if (quarterStep > target) { // rotate toward target
                int next = cosine - (sine >> iter);
                sine = (cosine >> iter) + sine;
                cosine = next;
                target += cordicSteps[iter];
            } else { // rotate back
                int next = cosine + (sine >> iter);
                sine = -(cosine >> iter) + sine;
                cosine = next;
                target -= cordicSteps[iter];
            }
        }
        if (sine > 32767) sine = 32767; // cap just below 1.0
        return sine;
    }

    /** Fixed-point square root of |n| by Newton iteration. */
    public static final int isqrt(long n) {
        if (n == 0) return 0;
        if (n < 0) n = -n;
        long last = 0;
        long x = (n + 32768) >> 1; // first guess
        while (true) {
            last = x;
            x = (x + ((n << 15) / x)) >> 1; // guess = (guess + (input / guess)) / 2
            if (last - x < 4) {
                // on convergence accept
                return (int) x;
            }
        }
    }
}
