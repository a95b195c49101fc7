/*
 * Turns an edge-based region map into a 256 by 256 byte height field and paints textured,
 * slope-shaded pixels from it. buildMap rasterizes the edges into bytes, smooths them and records
 * baseLevel, and castShadow can then lower cells inside a circle. paint picks a texture frame per
 * region through computeIndex and the values table, and blendShadow shades each texel by comparing
 * two bilinear height samples. Map coordinates are 16.16 fixed point, one cell per whole unit.
 */
package app.gfx;

public class LightMap extends EdgeMap {
	int[] valueBuffer;
	int[] indexBuffer;
	public int baseLevel;
	public byte[] data;

	// Two smoothing passes; each pass writes its result transposed, so the pair restores orientation.
	private final void blur(byte[] map, byte[] scratch, int shift) {
		blurPass(scratch, map, 256, 256, shift);
		blurPass(map, scratch, 256, 256, shift);
	}

	/**
	 * Applies a 1-2-1 filter along each source row and writes the row as a column of dst; e.g. 0,
	 * 4, 8 become 1, 4, 8.
	 */
	private final void blurPass(byte[] dst, byte[] src, int width, int height, int shift) {
		int round = 1 << shift - 1;
		int srcIndex = 0;

		int column = 0;
		for (int row = 0; row < height; row++) {
			int dstIndex = column;

			int prev = src[srcIndex] & 255;
			int cur = src[srcIndex + 1] & 255;

			dst[dstIndex] = (byte) (prev + (prev << 1) + cur >> 2);
			dstIndex += height;

			srcIndex++;
			int lastIndex = srcIndex + width - 2;
			while (srcIndex < lastIndex) {
				int next = src[srcIndex + 1] & 255;
				dst[dstIndex] = (byte) (prev + (cur << 1) + next >> 2);
				prev = cur;
				cur = next;
				dstIndex += height;
				srcIndex++;
			}

			int last = src[lastIndex] & 255;
			dst[dstIndex] = (byte) (cur + (last + (last << 1)) >> 2);
			srcIndex = lastIndex + 1;
			column++;
		}
	}

	/**
	 * Each pixel samples a 64 by 64 frame at (u >> 14 & 63, v >> 14 & 63), four texels per map
	 * unit, from the frame values[] names for the region under the point.
	 */
	protected final void paint(int[] dest, int scanStride, int minSpan, int startX, int startY, int endX, int endY) {
		int step = 1073741824 / scale;
		int scaleSixteenth = scale >> 4;
		int off = startY * scanStride + startX;
		int rowSkip = scanStride - (endX - startX);

		int dx = boundLeft;
		int dy = boundTop;
		byte[] data = this.data;

		// band -1 forces a region lookup on the first pixel.
		this.band = -1;
		int[] pixels = null;
		for (int y = startY; y < endY; y++) {
			int v = (y - dy) * step;
			int rowBase = v >> 16 << 8;
			int cellY = v >> 14 & 63;
			int compY = (cellY << 6);
			int fracY = v & 16383;

			int u = (startX - dx) * step;
			for (int x = startX; x < endX; x++) {

				int compX = u >> 11;
				int cmpBand = v >> 15;
				// refresh the source frame whenever the cached span no longer covers this point
				if (this.band != cmpBand || this.spanStart > compX || compX >= this.spanEnd) {
					int cellIndex = computeIndex(u, v);
					int changes = this.values[cellIndex];
					pixels = this.sourcePatch.getFrame(changes).pixels;
				}

				dest[off] = blendShadow(u, v, pixels[compY + (u >> 14 & 63)]);
				off++;
				u += step;
			}
			off += rowSkip;
		}
	}

	/**
	 * Interpolates the four cells around the point, wrapping at the map edge, with 12-bit
	 * fractions; heights 10 and 20 at half way give 15 << 12.
	 */
	public final int sampleBilinear(int x, int y) {

		int c = x >> 16;
		int b = y >> 16;

		byte[] data = this.data;
		int mx = c & 255;
		int my = b << 8;
		int idx = my | mx;

		byte d1 = data[idx & 65535];
		byte d2 = data[idx + 1 & 65535];
		idx += 256;
		byte d3 = data[idx & 65535];
		byte d4 = data[idx + 1 & 65535];

		int c1, c2;
		if (d1 == d2) {
			c1 = (d1 & 255) << 12;
			if (d2 == d3) {
				if (d2 == d4) {
					return c1;
				}
			}
		} else {
			c1 = ((d1 & 255) << 12) + ((d2 & 255) - (d1 & 255)) * (x >> 4 & 4095);
		}

		if (d3 != d4) {
			c2 = ((d3 & 255) << 12) + ((d4 & 255) - (d3 & 255)) * (x >> 4 & 4095);
		} else {
			c2 = (d3 & 255) << 12;
		}

		if (c1 != c2) {
			c1 += (c2 - c1) * (y >> 4 & 4095) >> 12;
		}

		return c1;
	}

	public final int sampleNearest(int x, int y) {
		int idx = (y >> 16 << 8) | (x >> 16 & 255);

		byte w1 = this.data[idx & 65535];

		return (w1 & 255) << 12;
	}

	final int blendShadow(int locX, int locY, int color) {
		// The height drop to the point half a cell down and right acts as the slope that lights or
		// darkens the texel.
		int shadow = sampleBilinear(locX, locY) - sampleBilinear(locX + 32768, locY + 32768);
		if (shadow != 0) {
			color = shadeColor(color, shadow);
		}
		return color;
	}

	public final int valueAt(int j, int k) {
		int x = cachedIndex(j, k);
		return this.values[x];
	}

	/**
	 * Each data row r spans edge rows 2r - 2 and 2r - 1, walked in buffer order, so rowStart is
	 * read up to index 512; edge x >> 5 maps 8192 columns onto 256 cells.
	 */
	public final void buildMap() {
		byte[] data = this.data;
		if (data == null) {
			data = allocBytes(65536);
		}

		int baseValue = (byte) this.valueTable[0];
		int dataIndex = 0;

		int edgeIndex = this.rowStart[0];
		int[] edges = this.edges;

		for (int row = 1; row <= 256; row++) {
			int rowEnd = this.rowStart[row << 1];

			int currentX = 0;
			int value = baseValue;
			while (edgeIndex < rowEnd) {
				int edgeData = edges[edgeIndex];
				int edgeX = (edgeData & 8191) >> 5;

				while (currentX < edgeX) {
					data[dataIndex++] = ((byte) value);
					currentX++;
				}
				int vi = edgeData >> 13 & 63;
				// use the lowest non-zero byte of the table entry
				value = (byte) this.valueTable[vi];
				if (value == 0) {
					value = (byte) (this.valueTable[vi] >> 8);
				}
				if (value == 0) {
					value = (byte) (this.valueTable[vi] >> 16);
				}

				edgeIndex++;
			}

			while (currentX < 256) {
				data[dataIndex++] = ((byte) value);
				currentX++;
			}
		}

		// Taken before smoothing, on the same << 12 scale as the samplers.
		this.baseLevel = (data[0] & 255) << 12;

		byte[] buffer = allocBytes(65536);
		blur(data, buffer, 2);
		blur(data, buffer, 2);
		trackBytes(buffer);

		this.data = data;
	}

	/**
	 * Cells whose corner point lies within radius of (centerX, posY) drop to (radiusY - isqrt(s))
	 * >> 12, floored at 0, when that is lower; rows and columns outside 0..255 are skipped.
	 */
	public final boolean castShadow(int centerX, int radiusY, int posY, int radius) {
		boolean shadowed = false;

		int startY = centerX - radius >> 16;
		int endY = centerX + radius + 65536 - 1 >> 16;
		int startX = posY + radius + 65536 - 1 >> 16;

		int g = mulFixed(radius, radius);
		int i = posY - radius >> 16;
		for (; i < startX; i++) {
			if (i >= 0 && i < 256) {
				int l = (i << 16) - posY;
				int m = mulFixed(l, l);
				int r = centerX - radius >> 16;
				for (; r < endY; r++) {
					if (r >= 0 && r < 256) {
						int t = (r << 16) - centerX;
						int q = mulFixed(t, t);
						int s = q + m;
						if (!(s > g)) {
							s = s - g;
							int u = radiusY - isqrt((long) s) >> 12;
							if (u < 0) {
								u = 0;
							}
							int n = i << 8 | r;
							int o = data[n] & 0xff;
							if (o > u) {
								this.data[n] = (byte) u;
								shadowed = true;
							}
						}
					}
				}
			}
		}
		return shadowed;
	}

	final void allocate(int q) {
		super.allocate(q);
		this.valueBuffer = new int[q];
		this.indexBuffer = new int[q];
	}

	/**
	 * Below -16384 each channel is halved, the mask dropping bits shifted in from the next
	 * channel; otherwise each channel scales by 1 + shadow/32768 with shadow capped at 8192 (200
	 * becomes 250), alpha forced opaque.
	 */
	final int shadeColor(int color, int shadow) {
		if (shadow < -16384) {
			return color >> 1 & ~0x808080;
		}
		if (shadow > 8192) {
			shadow = 8192;
		}
		int r = (color >> 16 & 0xff);
		r += r * shadow >> 15;
		if (r > 255) {
			r = 255;
		}

		int g = (color >> 8 & 0xff);
		g += g * shadow >> 15;
		if (g > 255) {
			g = 255;
		}

		int b = (color & 0xff);
		b += b * shadow >> 15;
		if (b > 255) {
			b = 255;
		}

		return 0xff000000 | r << 16 | g << 8 | b;
	}

}
