package app.gfx;

/**
 * A 3-component integer vector used as a fixed-point 3D position or direction.
 * Components are in 1/2^15 fixed point (one full unit = 1<<15 = 32768).
 */
public class Vec3 extends FixedMath {
    /** X component. */
    public int x;
    /** Y component (vertical axis). */
    public int y;
    /** Z component. */
    public int z;

    /** Add the components of another vector to this one. */
    public final void add(Vec3 other) {
        addComponents(other.x, other.y, other.z);
    }

    /** Add raw X/Y/Z values to this vector. */
    public final void addComponents(int dx, int dy, int dz) {
        x += dx;
        y += dy;
        z += dz;
    }

    /** Set this vector to the cross product of two other vectors, then normalise it. */
    public final void setCross(Vec3 a, Vec3 b) {
        long cx = ((long) a.y * b.z) - ((long) a.z * b.y);
        long cy = ((long) -a.x * b.z) + ((long) a.z * b.x);
        long cz = ((long) a.x * b.y) - ((long) a.y * b.x);
        long limit = 1 << 30;
        while (cx < -limit || cx > limit || cy < -limit || cy > limit || cz < -limit || cz > limit) {
            cx >>= 1;
            cy >>= 1;
            cz >>= 1;
        }
        x = (int) cx;
        y = (int) cy;
        z = (int) cz;
        normalize();
    }

    /** Divide all components by a scalar, keeping fixed point format. */
    public final void divideBy(int divisor) {
        setComponents(FixedMath.div(x, divisor), FixedMath.div(y, divisor), FixedMath.div(z, divisor));
    }

    /** Dot product using 64-bit intermediates, truncated back to 32 bits. */
    public final int dot(Vec3 other) {
        return FixedMath.toInt(dotLong(other));
    }

    /** Dot product that keeps the full 64-bit result. */
    public final long dotLong(Vec3 other) {
        long total = FixedMath.multiplyLong(x, other.x);
        total += FixedMath.multiplyLong(y, other.y);
        total += FixedMath.multiplyLong(z, other.z);
        return total >> 15; // remove one level of fixed point
    }

    /** Shift every component left by n bits (multiply by 2^n). */
    public final void shiftLeft(int bits) {
        x <<= bits;
        y <<= bits;
        z <<= bits;
    }

    /** Squared length, kept as a 64-bit number for use before the square root. */
    public final long lengthSquared() {
        long result = (long) x * x;
        result += (long) y * y;
        result += (long) z * z;
        result >>= 15; // remove one level of fixed point
        return result;
    }

    /** Euclidean length of this vector. */
    public final int length() {
        return FixedMath.isqrt(lengthSquared());
    }

    /** Add another vector scaled by a fixed-point factor. */
    public final void addScaled(Vec3 other, int factor) {
        x += FixedMath.mulFixed(other.x, factor);
        y += FixedMath.mulFixed(other.y, factor);
        z += FixedMath.mulFixed(other.z, factor);
    }

    /** Multiply every component by a fixed-point scalar. */
    public final void multiplyBy(int factor) {
        setComponents(FixedMath.mulFixed(factor, x), FixedMath.mulFixed(factor, y), FixedMath.mulFixed(factor, z));
    }

    /** Negate all components in place. */
    public final void negate() {
        setComponents(-x, -y, -z);
    }

    /** Scale this vector to unit length (or zero if it is too short to be useful). */
    public final void normalize() {
        int length = length();
        if (length > 1) {
            divideBy(length);
        } else {
            setComponents(0, 0, 0);
        }
    }

    /** Copy the components of another vector into this one. */
    public final void copyFrom(Vec3 other) {
        setComponents(other.x, other.y, other.z);
    }

    /** Set all three components at once. */
    public final void setComponents(int newX, int newY, int newZ) {
        x = newX;
        y = newY;
        z = newZ;
    }

    /** Shift every component right by n bits (arithmetic shift). */
    public final void shiftRight(int bits) {
        x >>= bits;
        y >>= bits;
        z >>= bits;
    }

    /** Subtract another vector from this one. */
    public final void subtract(Vec3 other) {
        addComponents(-other.x, -other.y, -other.z);
    }
}
