/*
 * Decodes a binary, tag-structured vector shape resource into edges on an EdgeMap, scaled and
 * optionally rotated to fill the canvas width. openResource reads the header and bounds, sets up a
 * fixed-point transform and runs decodeCommands. decodeCommands dispatches shape tags to
 * decodeShape, which reads a palette and then edge records until an end record. Bit reads share
 * bitBuffer and bitCount, and every byte-aligned read first discards leftover bits. Straight edges
 * and subdivided curves reach the canvas through addEdges with the current two fill values.
 */
package app.gfx;

import java.io.IOException;
import java.io.InputStream;

public class ShapeDecoder extends FixedMath
{

	/**
	 * Holds the bitCount unread low bits of the current byte.
	 */
	int bitBuffer;
	int bitCount;
	/**
	 * Maps 1-based palette indices to canvas values; slot 0 is never written by readPalette.
	 */
	int[] valueIndices = new int[16];
	EdgeMap canvas;
	/**
	 * Bytes consumed so far, compared with endPosition to skip unknown tags.
	 */
	int position;
	int colorA;
	int colorB;
	InputStream input;
	int tableIndexBits;
	int extraBits;
	int endPosition;
	/**
	 * Last transformed point in fixed-point canvas coordinates.
	 */
	int outX;
	int outY;
	int minX;
	int maxX;
	int minY;
	int maxY;
	int offsetX;
	int offsetY;
	int matrixA;
	int matrixB;
	int matrixC;
	int matrixD;
	/**
	 * Current point in shape units, before the transform.
	 */
	int cursorX;
	int cursorY;
	int startX;
	int startY;
	byte[] buffer = new byte[128];
	int bufferPos;
	int bufferLen;

	// Squared distance from (x, y) to its projection on the segment, or Integer.MAX_VALUE if it does not project onto it.
	private final int segmentDistance(int x, int y, int startX, int startY, int endX, int endY)
	{
		int deltaStart = x - startX, deltaStartY = y - startY;
		if ((deltaStart == 0 && deltaStartY == 0) || (x == endX && y == endY))
		{
			return 0;
		}

		int dx = endX - startX, dy = endY - startY;
		if (dx == 0 && dy == 0)
		{
			return Integer.MAX_VALUE;
		}

		// Projection parameter with 15 fractional bits. For start (0,0), end (10,0) and point
		// (5,3), t = (50 << 15) / 100 = 16384, the projection is (5,0) and the result is 9.
		int t = ((deltaStart * dx + deltaStartY * dy) << 15) / (dx * dx + dy * dy);
		if (t < 0 || t >= 32768)
		{
			return Integer.MAX_VALUE;
		}

		int projectedX = startX + ((t * dx) >> 15);
		int projectedY = startY + ((t * dy) >> 15);
		int diffX = projectedX - x;
		int diffY = projectedY - y;
		return diffX * diffX + diffY * diffY;
	}

	private final int readAlignedByte()
	{
		resetBits();
		return readByte();
	}

	// Reads count bits, most significant first.
	private final int readBits(int count)
	{
		int result = 0;
		int shift;
		while (true)
		{
			shift = count - bitCount;
			if (shift <= 0)
			{
				break;
			}
			result |= bitBuffer << shift;
			count -= bitCount;
			bitBuffer = readByte();
			bitCount = 8;
		}
		int combined = result | (bitBuffer >> -shift);
		bitCount -= count;
		bitBuffer &= 255 >> (8 - bitCount);
		return combined;
	}

	/**
	 * The first byte goes to bits 16 to 23. Only mode 3 reads a fourth byte into bits 24 to 31;
	 * otherwise those bits are 0.
	 */
	private final int readColor(int mode)
	{
		int b0 = readAlignedByte();
		int b1 = readAlignedByte();
		int b2 = readAlignedByte();
		int b3;
		if (mode == 3)
		{
			b3 = readAlignedByte();
		}
		else
		{
			b3 = 0;
		}
		return b3 << 24 | b0 << 16 | b1 << 8 | b2;
	}

	private final int readInt32()
	{
		return readInt16() | readByte() << 16 | readByte() << 24;
	}

	/**
	 * Consumes an optional pair, a second optional pair and a mandatory pair, each preceded by a
	 * 5-bit width, leaving the bit position just after them. The values are not kept.
	 */
	private final void readMatrix()
	{
		resetBits();
		if (readBits(1) != 0)
		{
			int bits = readBits(5);
			readSigned(bits);
			readSigned(bits);
		}
		else
		{
			int scaleA = 65536;
			int scaleB = 65536;
		}
		if (readBits(1) != 0)
		{
			int bits = readBits(5);
			readSigned(bits);
			readSigned(bits);
		}
		else
		{
			int scaleA = 0;
			int scaleB = 0;
		}
		int bits = readBits(5);
		readSigned(bits);
		readSigned(bits);
	}

	private final void readBounds()
	{
		resetBits();
		int bits = readBits(5);
		minX = readSigned(bits);
		maxX = readSigned(bits);
		minY = readSigned(bits);
		maxY = readSigned(bits);
	}

	/**
	 * Sign-extends from bit n - 1: n = 4 and bits 1110 give 14 | -16 = -2.
	 */
	private final int readSigned(int n)
	{
		int value = readBits(n);
		if ((value & (1 << (n - 1))) != 0)
		{
			value |= -1 << n;
		}
		return value;
	}

	/**
	 * Little-endian, after dropping leftover bits.
	 */
	private final int readInt16()
	{
		resetBits();
		return readByte() | readByte() << 8;
	}

	private final int readTagHeader()
	{
		// The low 6 bits are the length and the rest is the type: 0x0085 gives type 2 and length
		// 5. Length 0x3f means a 32-bit length follows. At end of input both bytes read as -1, so
		// the word is -1 and the type is -1.
		int tag = readInt16();
		int length = tag & 0x3f;
		int type = tag >> 6;
		if (length == 0x3f)
		{
			length = readInt32();
		}
		endPosition = position + length;
		return type;
	}

	private final void resetBits()
	{
		bitBuffer = 0;
		bitCount = 0;
	}

	private final void lineTo(int x, int y)
	{
		int oldX = outX;
		int oldY = outY;
		updatePosition(x, y);
		// Emits an edge from the previous transformed point to the new one.
		canvas.addEdges(oldX, oldY, outX, outY, colorA, colorB);
	}

	public final void load(ResourceSource loader, EdgeMap canvas, String name, int clipLeft, int clipTop, int clipRight, int clipBottom, int angle)
	{
		this.canvas = canvas;
		// The canvas is prepared with the clip before any edge is added.
		canvas.initialize(clipLeft, clipTop, clipRight, clipBottom);
		if (!openResource(loader, name, angle))
		{
			System.out.println("Could not open ");
		}
	}

	public final boolean openResource(ResourceSource loader, String name, int angle)
	{
		position = 0;
		StringBuffer buffer = new StringBuffer("/");
		buffer.append(name);
		input = loader.openStream(buffer.toString());
		if (input == null)
		{
			return false;
		}
		// Skips four leading bytes and a 32-bit value before the frame bounds.
		readByte();
		readByte();
		readByte();
		readByte();
		readInt32();
		readBounds();
		int width = maxX - minX;
		int height = maxY - minY;
		// The cursor starts at minus half the shape size, so the shape is centered on the origin.
		// offsetX and offsetY then move that origin to the canvas center.
		cursorX = -width >> 1;
		startX = cursorX;
		cursorY = -height >> 1;
		startY = cursorY;
		int canvasW = canvas.getWidth() << 15;
		int canvasH = canvas.getHeight() << 15;
		offsetX = canvasW >> 1;
		offsetY = canvasH >> 1;

		// Fixed-point pixels per shape unit: a 64-pixel canvas and width 2048 give 2097152 / 2048
		// = 1024.
		int scale = canvasW / width;
		matrixC = matrixA;
		if (angle != 0)
		{
			int cos = cos(angle);
			int sin = sin(angle);
			matrixA = mulFixed(scale, cos);
			matrixB = mulFixed(scale, -sin);
			matrixC = mulFixed(scale, cos);
			matrixD = mulFixed(scale, sin);
		}
		else
		{
			matrixA = scale;
			matrixB = 0;
			matrixC = scale;
			matrixD = 0;
		}
		readInt16();
		readInt16();
		decodeCommands(false, 0);
		canvas.compact();
		try
		{
			input.close();
		}
		catch (IOException ex)
		{
		}
		input = null;
		return true;
	}

	/**
	 * Each shape starts with no fill values and the cursor at the shape origin. The 16-bit value
	 * and the bounds are read to advance past them.
	 */
	private final void decodeShape(int colorMode)
	{
		colorA = 0;
		colorB = 0;
		cursorX = startX;
		cursorY = startY;
		readInt16();
		readBounds();
		int width = maxX - minX;
		int height = maxY - minY;
		boolean done = false;
		readPalette(colorMode);
		tableIndexBits = readBits(4);
		extraBits = readBits(4);
		for (; !done; done = decodeRecord(colorMode))
		{
		}
	}

	private final boolean decodeRecord(int colorMode)
	{
		if (readBits(1) != 0)
		{
			if (readBits(1) != 0)
			{
				// The coordinate width is stored minus 2. A general line reads both deltas;
				// otherwise one flag picks a vertical or a horizontal line.
				int span = readBits(4) + 2;
				if (readBits(1) != 0)
				{
					lineTo(readSigned(span), readSigned(span));
				}
				else if (readBits(1) != 0)
				{
					lineTo(0, readSigned(span));
				}
				else
				{
					lineTo(readSigned(span), 0);
				}
			}
			else
			{
				int span = readBits(4) + 2;
				int x0 = outX;
				int y0 = outY;
				// Reads the control point delta and then the anchor delta, each relative to the
				// point before it.
				moveRelative(span);
				int x1 = outX;
				int y1 = outY;
				moveRelative(span);
				drawQuadratic(x0, y0, x1, y1, outX, outY);
			}
			return false;
		}
		else
		{
			// 0 ends the shape. Other bits select which state changes follow, in this fixed order.
			int op = readBits(5);
			if (op == 0)
			{
				return true;
			}
			if ((op & 1) != 0)
			{
				// Resets the cursor first, so this move is relative to the shape origin, not to
				// the current point.
				cursorX = startX;
				cursorY = startY;
				moveRelative(readBits(5));
			}
			if ((op & 2) != 0)
			{
				colorA = valueIndices[readBits(tableIndexBits)];
			}
			if ((op & 4) != 0)
			{
				colorB = valueIndices[readBits(tableIndexBits)];
			}
			if ((op & 8) != 0)
			{
				readBits(extraBits);
			}
			if ((op & 16) != 0)
			{
				readPalette(colorMode);
				tableIndexBits = readBits(4);
				extraBits = readBits(4);
			}
			return (op & 128) != 0;
		}
	}

	private final void readPalette(int colorMode)
	{
		int skipped = 0;
		int count = readAlignedByte();
		if (count == 255)
		{
			count = readInt16();
		}
		// Grown to count + 1 because indices run from 1 to count.
		if (valueIndices.length <= count)
		{
			valueIndices = new int[count + 1];
		}
		for (int i = 1; i <= count; i++)
		{
			int flags = readAlignedByte();
			// Entries with flag 16 or 64 are consumed without setting a value, so their slots keep
			// whatever they held before.
			if ((flags & 16) != 0)
			{
				readMatrix();
				int n = readAlignedByte();
				for (int j = 0; j < n; j++)
				{
					readAlignedByte();
					readColor(colorMode);
				}
			}
			else if ((flags & 64) != 0)
			{
				readInt16();
				readMatrix();
			}
			else
			{
				int color = readColor(colorMode);
				valueIndices[i] = canvas.valueIndex(color);
			}
		}
		int extra = readAlignedByte();
		if (extra == 255)
		{
			extra = readInt16();
		}
		for (int i = 1; i <= extra; i++)
		{
			readInt16();
			readColor(colorMode);
		}
	}

	private final void decodeCommands(boolean hasHeader, int flags)
	{
		if (hasHeader)
		{
			readInt16();
			readInt16();
		}
		int done = 0;
		while (done == 0)
		{
			switch (readTagHeader())
			{
				// -1 is what readTagHeader returns at end of input, so a truncated stream still
				// stops.
				case -1:
				case 0:
					done = 1;
					continue;
				case 2:
					decodeShape(0);
					continue;
				case 22:
					// Tag 22 uses mode 2, which readColor treats like mode 0; only tag 32's mode 3
					// reads a fourth color byte.
					decodeShape(2);
					continue;
				case 32:
					decodeShape(3);
					continue;
				default:
					// Unknown tags are skipped byte by byte up to the end computed by
					// readTagHeader.
					while (position < endPosition)
					{
						readByte();
					}
					continue;
			}
		}
	}

	// Subdivides the curve until it is flat enough to add as a single edge.
	private final void drawQuadratic(int x0, int y0, int x1, int y1, int x2, int y2)
	{
		int sy0 = y0 >> 15;
		int sy1 = y1 >> 15;
		int sy2 = y2 >> 15;
		int dy = sy0 - sy2;
		// Treated as flat when the ends are at most one pixel row apart and the control point
		// shares a row with one end.
		if (dy >= -1 && dy <= 1 && (sy0 == sy1 || sy2 == sy1))
		{
			canvas.addEdges(x0, y0, x2, y2, colorA, colorB);
		}
		else
		{
			int mx01 = x0 + x1 >> 1;
			int mx12 = x1 + x2 >> 1;
			// The curve point at t = 1/2 is (x0 + 2x1 + x2) / 4, reached by averaging the two
			// midpoints.
			int mx = mx01 + mx12 >> 1;
			int my01 = y0 + y1 >> 1;
			int my12 = y1 + y2 >> 1;
			int my = my01 + my12 >> 1;
			// If that point lies on the chord at whole-pixel precision, the chord is used. A
			// degenerate chord gives Integer.MAX_VALUE, so it is split further.
			if (segmentDistance(mx >> 15, my >> 15, x0 >> 15, sy0, x2 >> 15, sy2) == 0)
			{
				canvas.addEdges(x0, y0, x2, y2, colorA, colorB);
			}
			else
			{
				drawQuadratic(x0, y0, mx01, my01, mx, my);
				drawQuadratic(mx, my, mx12, my12, x2, y2);
			}
		}
	}

	/**
	 * Refills a 128-byte buffer as needed. Returns -1 at end of input or on IOException, and
	 * counts every call in position.
	 */
	private final int readByte()
	{
		try
		{
			position++;
			if (bufferPos >= bufferLen)
			{
				bufferLen = input.read(buffer, 0, buffer.length);
				bufferPos = 0;
				if (bufferLen <= 0)
				{
					return -1;
				}
			}
			return buffer[bufferPos++] & 255;
		}
		catch (IOException ex)
		{
			return -1;
		}
	}

	private final void moveRelative(int n)
	{
		updatePosition(readSigned(n), readSigned(n));
	}

	private final void updatePosition(int dx, int dy)
	{
		int nx = dx + cursorX;
		cursorX = nx;
		int ny = dy + cursorY;
		cursorY = ny;
		// Applies the matrix to the cursor and adds the canvas center. Without rotation, scale
		// 1024, cursor x -1024 and offsetX 1048576 give outX 0, the canvas's left edge.
		outX = offsetX + (nx * matrixA + ny * matrixB);
		outY = offsetY + (ny * matrixC + nx * matrixD);
	}

}
