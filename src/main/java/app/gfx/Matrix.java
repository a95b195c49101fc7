/*
 * Holds a 4x4 fixed-point matrix in which 0x8000 stands for 1.0 and composes rotations and
 * translations onto it by right-multiplication. Points are row vectors: transformPointInto adds
 * row 3 as the translation, transformDirectionInto leaves it out, and transformVectorInto uses the
 * transpose of the 3x3 part. Each rotate or translate call is applied after the transforms already
 * in the matrix, so call order is application order.
 */
package app.gfx;

public class Matrix extends FixedMath {
	/**
	 * Row-major elements; the transforms never read the fourth column (m03, m13, m23, m33).
	 */
	public int m00; // 0
	public int m01; // 1
	public int m02; // 2
	public int m03; // 3
	public int m10; // 4
	public int m11; // 5
	public int m12; // 6
	public int m13; // 7
	public int m20; // 8
	public int m21; // 9
	public int m22; // 10
	public int m23; // 11
	public int m30; // 12
	public int m31; // 13
	public int m32; // 14
	public int m33; // 15

	public Matrix() {
		setIdentity();
	}

	/**
	 * Uses only the 3x3 part, so translation does not move directions.
	 */
	private final void transformDirectionInto(Vec3 out, Vec3 in) {
		int x = in.x, y = in.y, z = in.z;

		out.setComponents(mulFixed(m00, x) + mulFixed(m10, y) + mulFixed(m20, z),
				mulFixed(m01, x) + mulFixed(m11, y) + mulFixed(m21, z),
				mulFixed(m02, x) + mulFixed(m12, y) + mulFixed(m22, z));
	}

	private final void transformPointInto(Vec3 out, Vec3 in) {
		int x = in.x, y = in.y, z = in.z;

		out.setComponents(mulFixed(m00, x) + mulFixed(m10, y) + mulFixed(m20, z) + m30,
				mulFixed(m01, x) + mulFixed(m11, y) + mulFixed(m21, z) + m31,
				mulFixed(m02, x) + mulFixed(m12, y) + mulFixed(m22, z) + m32);
	}

	/**
	 * Adds the twelve elements outside the fourth column.
	 */
	final int sumElements() {
		return m00 + m01 + m02 + m10 + m11 + m12 + m20 + m21 + m22 + m30 + m31 + m32;
	}

	final void multiply(int b00, int b01, int b02, int b03,
						int b10, int b11, int b12, int b13,
						int b20, int b21, int b22, int b23,
						int b30, int b31, int b32, int b33) {

		// Widens to long so products cannot overflow int. The result is this times the argument,
		// each sum shifted right 15 to keep the 0x8000 scale. From identity, m00 = (0x8000 * b00)
		// >> 15 = b00, so the argument is copied. A sum beyond int range is truncated by the cast.
		long a00 = m00, a01 = m01, a02 = m02, a03 = m03;
		long a10 = m10, a11 = m11, a12 = m12, a13 = m13;
		long a20 = m20, a21 = m21, a22 = m22, a23 = m23;
		long a30 = m30, a31 = m31, a32 = m32, a33 = m33;

		m00 = (int) (a00 * b00 + a01 * b10 + a02 * b20 + a03 * b30 >> 15);
		m01 = (int) (a00 * b01 + a01 * b11 + a02 * b21 + a03 * b31 >> 15);
		m02 = (int) (a00 * b02 + a01 * b12 + a02 * b22 + a03 * b32 >> 15);
		m03 = (int) (a00 * b03 + a01 * b13 + a02 * b23 + a03 * b33 >> 15);
		m10 = (int) (a10 * b00 + a11 * b10 + a12 * b20 + a13 * b30 >> 15);
		m11 = (int) (a10 * b01 + a11 * b11 + a12 * b21 + a13 * b31 >> 15);
		m12 = (int) (a10 * b02 + a11 * b12 + a12 * b22 + a13 * b32 >> 15);
		m13 = (int) (a10 * b03 + a11 * b13 + a12 * b23 + a13 * b33 >> 15);
		m20 = (int) (a20 * b00 + a21 * b10 + a22 * b20 + a23 * b30 >> 15);
		m21 = (int) (a20 * b01 + a21 * b11 + a22 * b21 + a23 * b31 >> 15);
		m22 = (int) (a20 * b02 + a21 * b12 + a22 * b22 + a23 * b32 >> 15);
		m23 = (int) (a20 * b03 + a21 * b13 + a22 * b23 + a23 * b33 >> 15);
		m30 = (int) (a30 * b00 + a31 * b10 + a32 * b20 + a33 * b30 >> 15);
		m31 = (int) (a30 * b01 + a31 * b11 + a32 * b21 + a33 * b31 >> 15);
		m32 = (int) (a30 * b02 + a31 * b12 + a32 * b22 + a33 * b32 >> 15);
		m33 = (int) (a30 * b03 + a31 * b13 + a32 * b23 + a33 * b33 >> 15);
	}

	public final void setIdentity() {
		set(0x8000, 0, 0, 0, 0, 0x8000, 0, 0, 0, 0, 0x8000, 0, 0, 0, 0, 0x8000);
	}

	public final void multiply(Matrix a) {
		multiply(a.m00, a.m01, a.m02, a.m03, a.m10, a.m11, a.m12, a.m13, a.m20, a.m21, a.m22, a.m23, a.m30, a.m31,
				a.m32, a.m33);
	}

	public final void transformDirectionInPlace(Vec3 a) {
		transformDirectionInto(a, a);
	}

	/**
	 * Multiplies by rows instead of columns, i.e. by the transpose, which undoes a pure rotation.
	 */
	public final void transformVectorInto(Vec3 out, Vec3 in) {
		int x = in.x, y = in.y, z = in.z;

		out.setComponents(mulFixed(m00, x) + mulFixed(m01, y) + mulFixed(m02, z),
				mulFixed(m10, x) + mulFixed(m11, y) + mulFixed(m12, z),
				mulFixed(m20, x) + mulFixed(m21, y) + mulFixed(m22, z));
	}

	/**
	 * Keeps x and mixes y with z, with (cos, -sin) and (sin, cos) in rows 1 and 2; an angle of 0
	 * skips the multiply.
	 */
	public final void rotateZ(int a) {
		if (a == 0)
			return;

		int sin = sin(a);
		int cos = cos(a);

		multiply(0x8000, 0, 0, 0, 0, cos, -sin, 0, 0, sin, cos, 0, 0, 0, 0, 0x8000);
	}

	/**
	 * Mixes x with z and leaves y alone; an angle of 0 skips the multiply.
	 */
	public final void rotateY(int a) {
		if (a == 0)
			return;

		int sin = sin(a);
		int cos = cos(a);

		multiply(cos, 0, sin, 0, 0, 0x8000, 0, 0, -sin, 0, cos, 0, 0, 0, 0, 0x8000);
	}

	/**
	 * Mixes x with y and leaves z alone; an angle of 0 skips the multiply.
	 */
	public final void rotateX(int a) {
		if (a == 0)
			return;

		int sin = sin(a);
		int cos = cos(a);

		multiply(cos, -sin, 0, 0, sin, cos, 0, 0, 0, 0, 0x8000, 0, 0, 0, 0, 0x8000);
	}

	public final void set(int a_00, int a_01, int a_02, int a_03, int a_10, int a_11, int a_12, int a_13, int a_20,
			int a_21, int a_22, int a_23, int a_30, int a_31, int a_32, int a_33) {
		m00 = a_00;
		m01 = a_01;
		m02 = a_02;
		m03 = a_03;
		m10 = a_10;
		m11 = a_11;
		m12 = a_12;
		m13 = a_13;

		m20 = a_20;
		m21 = a_21;
		m22 = a_22;
		m23 = a_23;
		m30 = a_30;
		m31 = a_31;
		m32 = a_32;
		m33 = a_33;
	}

	public final void set(Matrix a) {
		set(a.m00, a.m01, a.m02, a.m03, a.m10, a.m11, a.m12, a.m13, a.m20, a.m21, a.m22, a.m23, a.m30, a.m31, a.m32,
				a.m33);
	}

	/**
	 * Puts the offset in row 3, so when m33 is 0x8000 the offset is added to m30 to m32 after the
	 * existing transform; a zero offset skips the multiply.
	 */
	public final void translate(int x, int y, int z) {

		if (x == 0 && y == 0 && z == 0)
			return;

		multiply(0x8000, 0, 0, 0, 0, 0x8000, 0, 0, 0, 0, 0x8000, 0, x, y, z, 0x8000);
	}

	public final void transformPointInPlace(Vec3 a) {
		transformPointInto(a, a);
	}

}
