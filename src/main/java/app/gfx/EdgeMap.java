/*
 * Keeps a region map as sorted, per-row lists of packed edge entries in one int buffer, and paints
 * or queries it. addEdges splits a segment into one edge per row, and addEdge inserts each at its
 * sorted place. A single free gap is moved next to the row being edited, so an insert only shifts
 * nearby entries. compact closes that gap and resets the per-row cursors. paint and computeIndex
 * read a row as the plain range rowStart[row] to rowStart[row + 1].
 */
package app.gfx;

public class EdgeMap extends Node {
	public int valueCount;
	public int[] valueTable;
	int[] values;
	/**
	 * Entries of row r live in edges[rowStart[r] .. rowStart[r + 1]), sorted by x; the unused gap
	 * of gapSize slots sits just before rowStart[lastRow].
	 */
	int[] edges;
	int height;
	int[] rowStart;
	/**
	 * cachedValue is the last computeIndex answer, valid in row band for columns spanStart up to
	 * but not including spanEnd.
	 */
	int cachedValue;
	int spanStart;
	int spanEnd;
	int band;
	int lastRow;
	int gapSize;
	int width;
	/**
	 * Per-row position of the last edge computeIndex passed, so later queries in that row start
	 * near their answer.
	 */
	int[] rowCursor;
	int edgeLength;
	SpriteBank sourcePatch;

	/**
	 * Returns the slot holding patchValue, appending it at valueCount when absent; slot 0 is
	 * already counted after allocate, so a zero in a fresh table maps to 0.
	 */
	public final int valueIndex(int patchValue) {
		int index = 0;

		while (true) {
			if (index >= this.valueCount) {
				this.valueCount += 1;

				this.valueTable[index] = patchValue;
				return index;
			}
			if (this.valueTable[index] == patchValue) {
				break;
			}
			index++;
		}
		return index;
	}

	private final void addEdge(int startX, int row, int z, int patchValue, int edgeType, boolean insertFirst) {
		if (startX > 8191) {
			fail("addEdge x out of range");
		}

		// The edge's run across this row, z - startX, is clamped to plus or minus 8191 before
		// packing.
		int dx = z - startX;
		if (dx < -8191) {
			dx = -8191;
		} else if (dx > 8191) {
			dx = 8191;
		}

		int rowBegin = this.rowStart[row];

		int rowEnd = this.rowStart[row + 1];
		// When the gap already trails this row, its slots lie inside rowStart[row + 1] and are
		// excluded from the row's end.
		if (row + 1 == this.lastRow) {
			rowEnd -= this.gapSize;
		}
		int[] edges = this.edges;

		int rowOffset = 0;
		int pos = rowBegin;
		// Find the first entry with larger x; on equal x, a segment's first-row edge goes before
		// entries with a larger run.
		while (pos < rowEnd) {
			int entry = this.edges[pos];

			int end = entry & 8191;

			if (startX < end) {
				break;
			}
			if (startX == end && insertFirst && dx < entry >> 19) {
				break;
			}
			pos++;
		}

		// the free gap travels with the most recently edited row; grow the buffer when it is used up
		int grow = this.gapSize;
		// With no gap left, the buffer grows by 2048 slots that open right after this row, so
		// every later row start moves up.
		if (grow == 0) {
			grow = 2048;

			this.edgeLength += grow;

			this.edges = allocInts(this.edgeLength);
			System.arraycopy(edges, 0, this.edges, 0, rowEnd);
			System.arraycopy(edges, rowEnd, this.edges, rowEnd + grow, this.edgeLength - rowEnd - grow);

			trackInts(edges);
			edges = this.edges;

			for (int r = row + 1; r <= this.getHeight(); r++)
				this.rowStart[r] += grow;
		} else if (row + 1 < this.lastRow) {
			// The gap trails a later row: slide the rows in between up by its size so it lands
			// right after this row.
			System.arraycopy(edges, rowEnd, edges, rowEnd + grow, this.rowStart[this.lastRow] - grow - rowEnd);

			for (int r = row + 1; r < this.lastRow; r++) {
				this.rowStart[r] += grow;
			}
		} else if (this.lastRow < row + 1) {
			// The gap trails an earlier row: slide the rows in between down instead, moving pos
			// and rowEnd with them.
			int offset = this.rowStart[this.lastRow];
			int rowNext = this.rowStart[row + 1];
			System.arraycopy(edges, offset, edges, offset - grow, rowNext - offset);

			for (int q = this.lastRow; q < row + 1; q++) {
				this.rowStart[q] -= grow;
			}
			if (row >= this.lastRow) {
				pos -= grow;
				rowEnd -= grow;
			}
		}

		this.lastRow = (row + 1);
		if (rowOffset != 0) {
			this.gapSize = (grow + 1);

			System.arraycopy(edges, pos + 1, edges, pos, rowEnd - pos - 1);
		} else {
			// One gap slot is used up: entries from pos to the row end move up one to free pos.
			this.gapSize = (grow - 1);

			System.arraycopy(edges, pos, edges, pos + 1, rowEnd - pos);
		}

		// packed entry: slope in bits 19+, type in bits 13-18, x in bits 0-12
		edges[pos] = (edgeType << 13 | dx << 19 | startX);
	}

	/**
	 * Steps u and v by scale per pixel (32768 is one map unit per pixel) and paints each span
	 * between edges with its table colour; colour 0 leaves dest untouched.
	 */
	protected void paint(int[] dest, int scanStride, int minSpan, int startX, int startY, int endX, int endY) {
		int inverse = this.scale == 32768 ? 32768 : 1073741824 / this.scale;

		int off = startY * scanStride + startX;
		int rowSkip = scanStride - (endX - startX);

		int dx = this.boundLeft;
		int dy = this.boundTop;

		int u0 = (startX - dx) * this.scale;
		int v = (startY - dy) * this.scale;

		for (int y = startY; y < endY; y++) {
			int u = u0;

			int first = this.rowStart[v >> 15];

			int last = this.rowStart[(v >> 15) + 1];

			int x = startX;
			int patchValue = this.valueTable[0];

			for (int edgeIndex = first; (edgeIndex < last) && (x < endX);) {
				int heightVal = this.edges[edgeIndex];

				int sL = (heightVal & 8191) << 11;
				int sZ = (heightVal >> 19) << 11;
				int hL = sL + sZ;
				// Order the edge's ends so sL is the left one and sZ its non-negative width.
				if (hL < sL) {
					int sw = sL;
					sL = hL;
					hL = sw;
					sZ = -sZ;
				}

				int nextX = sL & 0xFFFF8000;

				while ((u < nextX) && (x < endX)) {
					if (patchValue != 0) {
						dest[off] = patchValue;
					}
					off++;
					u += this.scale;
					x++;
				}

				int newPatchValue = this.valueTable[(heightVal >> 13 & 0x3F)];

				// pixels crossed by the edge get a coverage-weighted blend of both sides
				int mid = nextX + 32768;
				while ((u < hL) && (x < endX)) {
					int d;
					// Edge inside one pixel: coverage is its midpoint fraction, e.g. sL = 3*32768
					// + 8192 and sZ = 16384 give d = 8192 + 8192 = 16384, half the pixel.
					if (hL <= mid) {
						d = (sL & 0x7FFF) + (sZ >> 1);
					} else if (u < mid) {
						int df = mid - sL;
						d = 32768 - (df * df / sZ >> 1);
					} else if (u < (hL & 0xFFFF8000)) {
						int m = u & 0xFFFF8000;
						int hi = m + 16384;
						d = 32768 - div(hi - sL, sZ);
					} else {
						int m = hL & 0x7FFF;
						d = m * m / sZ >> 1;
					}

					dest[off] = lerpColor(newPatchValue == 0 ? dest[off] : newPatchValue,
							patchValue == 0 ? dest[off] : patchValue, d);
					off++;
					u += this.scale;
					x++;
				}

				edgeIndex++;
				patchValue = newPatchValue;
			}

			// After the last edge the row's remainder takes the final colour, or is skipped when
			// that colour is 0.
			if (patchValue == 0) {
				int delta = endX - x;
				if (delta > 0) {
					off += delta;
				}
			} else {
				while (x < endX) {
					if (patchValue != 0) {
						dest[off] = patchValue;
					}
					off++;
					x++;
				}

			}

			v += this.scale;

			off += rowSkip;
		}
	}

	/**
	 * Moves everything behind the gap down over it unless the gap trails the final row, then
	 * points each row cursor at its row start; returns the count of slots in use.
	 */
	public final int compact() {
		this.lastHash++;

		int offset = this.rowStart[this.lastRow];
		if ((this.gapSize != 0) && (this.lastRow < this.getHeight())) {
			System.arraycopy(this.edges, offset, this.edges, offset - this.gapSize, this.edgeLength - offset);

			for (int q = this.lastRow; q <= this.getHeight(); q++) {
				this.rowStart[q] -= this.gapSize;
			}
			this.edgeLength -= this.gapSize;
			this.gapSize = 0;
		}

		for (int j = 0; j < this.getHeight(); j++) {
			this.rowCursor[j] = this.rowStart[j];
		}

		return this.edgeLength - this.gapSize;
	}

	public final int cachedIndex(int originX, int originY) {
		// The mask wraps the point into the map, which holds only when the tile counts are powers
		// of two.
		originX &= this.width - 1;
		originY &= this.height - 1;

		int x = originX >> 11;
		int y = (originY >> 15);
		if ((y == this.band) && (x >= this.spanStart) && (x < this.spanEnd)) {
			return this.cachedValue;
		}
		return computeIndex(originX, originY);
	}

	/**
	 * The answer is the type of the last edge in the point's row lying left of it, or 0 when none
	 * does; the column span where it holds is recorded for cachedIndex.
	 */
	public final int computeIndex(int originX, int originY) {
		originX &= this.width - 1;
		originY &= this.height - 1;

		int x = originX >> 11;
		int y = originY >> 15;
		this.band = y;
		this.spanStart = 0;

		int matched = 0;
		int rowEnd = this.rowStart[y + 1];

		int c = this.rowCursor[y];

		if (c < rowEnd) {
			int edgeX;
			int slope;
			int edgeEnd;
			int patchValue;
			// step the row cursor back until it rests on an edge left of x
			while (true) {
				int entry = this.edges[c];
				edgeX = entry & 8191;
				slope = entry >> 19;
				edgeEnd = edgeX + slope;
				// An edge is wholly left when x is past both its ends, and the span then starts at
				// its right end; if it is the row's last edge, the answer is 0 over an unbounded
				// span.
				if (x >= edgeX && x > edgeEnd) {
					this.spanStart = (slope < 0 ? edgeX : edgeEnd);
					patchValue = entry >> 13 & 63;
					if (++c == rowEnd) {
						this.spanEnd = Integer.MAX_VALUE;
						this.cachedValue = 0;
						return 0;
					}
					break;
				}
				if (c == this.rowStart[y]) {
					patchValue = 0;
					break;
				}
				c--;
				this.rowCursor[y] = c;
			}
			// then advance over every edge that still lies left of the point
			for (; c < rowEnd; c++) {
				int entry = this.edges[c];
				edgeX = entry & 8191;
				slope = entry >> 19;
				edgeEnd = edgeX + slope;
				// Stop at an edge wholly right, or one spanning the column whose x at this row
				// fraction, (edgeX << 11) + slope * frac / 16, lies right of originX; frac 16384
				// adds half of slope << 11.
				if (x < edgeX && x <= edgeEnd
						|| (x < edgeX || x < edgeEnd) && originX < (edgeX << 11) + (slope * (originY & 32767) >> 4)) {
					break;
				}
				this.rowCursor[y] = c;
				this.spanStart = (slope < 0 ? edgeX : edgeEnd);
				patchValue = entry >> 13 & 63;
			}
			this.cachedValue = patchValue;
			// The span ends at the left end of the edge the walk stopped on.
			this.spanEnd = (slope < 0 ? edgeEnd : edgeX);
			return patchValue;
		}
		this.spanEnd = Integer.MAX_VALUE;
		this.cachedValue = 0;
		return 0;
	}

	/**
	 * Resets to height empty rows, reusing big enough buffers; rowStart[height] is the end
	 * sentinel and the whole buffer starts as the gap before it.
	 */
	final void initialize(int width, int height, int initialEdges, int minValues) {
		allocate(minValues);
		setSize(width, height);

		int rows = (height << 0) + 1;
		if (this.rowStart == null || this.rowStart.length < rows) {
			this.rowStart = allocInts(rows);
			this.rowCursor = allocInts(rows);

			this.edgeLength = initialEdges;
			this.edges = allocInts(this.edgeLength);
		} else {
			while (rows-- != 0) {
				this.rowStart[rows] = 0;
			}
		}
		this.lastRow = height;
		this.rowStart[height] = this.edgeLength;
		this.gapSize = this.edgeLength;
	}

	/**
	 * Rows are y >> 15 and columns x >> 11; a segment inside one row adds nothing.
	 */
	public final void addEdges(int x1, int y1, int x2, int y2, int firstPatch, int secondPatch) {
		int startRow = y1 >> 15;
		int endRow = y2 >> 15;
		if (startRow == endRow) {
			return;
		}
		int deltaRows = endRow - startRow;

		// Rows are walked top-down; the stored type, which paint uses right of the edge, is
		// firstPatch for a downward segment and secondPatch for an upward one.
		if (deltaRows > 0) {
			int temp = firstPatch;
			firstPatch = secondPatch;
			secondPatch = temp;
		} else {
			int temp = x1;
			x1 = x2;
			x2 = temp;

			temp = startRow;
			startRow = endRow;
			endRow = temp;

			deltaRows = -deltaRows;
		}

		int startCol = x1 >> 11;
		int endCol = x2 >> 11;

		// Per-row column step in 15-bit fixed point, e.g. columns 10 to 14 over 4 rows give 32768,
		// one column per row.
		int dx = endCol - startCol << 15;
		if (deltaRows > 1) {
			dx /= deltaRows;
		}

		int scanX = startCol << 15;
		for (int i = startRow; i < endRow; i++) {
			int j = scanX + dx;
			addEdge(scanX >> 15, i, j >> 15, firstPatch, secondPatch, i == startRow);
			scanX = j;
		}
	}

	void allocate(int q) {
		this.valueTable = new int[q];
		this.values = new int[q];
		this.valueCount = 1;
	}

	/**
	 * One SpriteBank serves every index, so each call replaces it for all; values[index] is the
	 * frame number LightMap reads.
	 */
	public final void setPatchValue(int index, SpriteBank patch, int value) {
		this.sourcePatch = patch;
		this.values[index] = value;
	}

	public final void setSize(int wTiles, int hTiles) {
		super.setSize(wTiles, hTiles);
		this.width = (wTiles << 15);
		this.height = (hTiles << 15);
	}

}
