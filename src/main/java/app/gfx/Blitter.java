package app.gfx;

/**
 * Draws scaled/tinted/clipped image blits into an int pixel buffer and decodes
 * the packed sprite format they read. Extends FixedMath for the fixed-point maths
 * it uses.
 */
public class Blitter extends FixedMath {
    /** Encoded pixels: the top nibble is the opacity (0 = transparent run, 15 = opaque),
     *  the next nibble a run length, the low 24 bits the RGB colour. */
    public int[] pixels;
    byte kind;
    /** Set when rows can be copied directly without blending. */
    boolean opaque;
    boolean used;
    /** Row length of the pixel buffer. */
    short stride;
    short height;
    short anchorX;
    short anchorY;
    /** Table of recently decoded colours, reused between decodes. */
    public static int[] palette;

    final int blitScaled(int[] dest, int destWidth, int destHeight, int x0, int y0, int x1, int y1, int originXFixed, int originYFixed, int scaleFixed, int alphaFixed, int brightnessFixed) {
        if (scaleFixed == 0) return 1; // nothing to draw at zero scale
        int offset = y0 * destWidth; // start of the first destination row
        int[] px = this.pixels;
        int pelsPer = stride;
        if (scaleFixed == 32768 && brightnessFixed == 32768 && opaque) {
            // unscaled, unshaded copy
            int left = x1 - x0;
            int srcIndex = (y0 - (originYFixed + 32768 - 1 >> 15)) * pelsPer + (x0 - (originXFixed + 32768 - 1 >> 15));
            if (opaque) {
                int h = y1 - y0;
                int destStart = offset + x0;
                for ( ; h > 0; h--) {
                    System.arraycopy(px, srcIndex, dest, destStart, left);
                    srcIndex += pelsPer;
                    destStart += destWidth;
                }
            } else {
                // run-length path; not reached while the test above requires opaque
                int right = y1 - y0;
                int destStart = offset + x0;
                int p0 = pelsPer - left;
                int p1 = destWidth - left;
                for (int k = right; k > 0; k--) {
                    for (int t = left; t > 0; ) {
                        int u = px[srcIndex];
                        int v = u >>> 28;
                        if (v == 15) {
                            v = (u >> 24 & 31) + 1;
                            if (v > t) v = t;
                            System.arraycopy(px, srcIndex, dest, destStart, v);
                            t -= v;
                            srcIndex += v;
                            destStart += v;
                        } else if (v == 0) {
                            v = (u >> 24) + 1;
                            if (v > t) v = t;
                            t -= v;
                            srcIndex += v;
                            destStart += v;
                        } else {
                            int x = 16 - v;
                            int y = dest[destStart];
                            dest[destStart] = u + ((y & 16711935) * x >> 4 & 16711935 | (y & '\uff00') * x >> 4 & '\uff00');
                            t--;
                            srcIndex++;
                            destStart++;
                        }
                    }
                    srcIndex += p0;
                    destStart += p1;
                }
            }
            return 0;
        }
        if (alphaFixed > 255)  alphaFixed = 255;
        int alphaBits = alphaFixed << 24;
        int drawn = 0;
        int iScale2 = scaleFixed;
        if (scaleFixed != 32768) scaleFixed = 1073741824 / scaleFixed; // source step per destination pixel
        int excess = (x0 << 15) - originXFixed;
        int excessY = (y0 << 15) - originYFixed;
        int factorX = mulFixed(excess, scaleFixed);
        int factorY = mulFixed(excessY, scaleFixed);
        for (int row = y0; row < y1; row++) {
            int srcRow = (factorY >> 15) * pelsPer; // source row offset
            factorY += scaleFixed; // next source row
            int srcFraction = factorX; // starting sub-pixel calculation
            for (int col = x0; col < x1; col++ ) {
                int srcPixel = px[srcRow + (srcFraction >> 15)];
                srcFraction += scaleFixed; // next source column
                int intensity = srcPixel >>> 28;
                if (intensity != 0) {
                    int destIdx = offset + col;
                    int dst = dest[destIdx];
                    if (alphaFixed <= dst >>> 24) {
                        if (brightnessFixed != 32768) {
                            // brightness adjustment
                            int r = (srcPixel >> 16 & 255) * brightnessFixed;
                            int g = (srcPixel >> 8 & 255) * brightnessFixed;
                            int b = (srcPixel & 255) * brightnessFixed;
                            intensity++;
                            int inv = 32768 - (intensity * brightnessFixed >> 4);
                            dest[destIdx] = (r + (dst >> 16 & 255) * inv >> 15 << 16) + (g + (dst >> 8 & 255) * inv >> 15 << 8) + (b + (dst & 255) * inv >> 15);
                        } else {
                            if (intensity == 15) {
                                // fully opaque source pixel
                                dest[destIdx] = alphaBits | srcPixel & 16777215;
                            } else {
                                intensity = 16 - intensity;
                                dest[destIdx] = alphaBits | ((srcPixel & 16777215) + ((dst & 16711935) * intensity >> 4 & 16711935 | (dst & '\uff00') * intensity >> 4 & '\uff00'));
                            }
                        }
                    }
                } else {
                    int full = srcPixel >> 24;
                    int k1 = (full * iScale2) >> 15;
                    col += k1; // full transparency; skipping by n pixels
                    srcFraction += scaleFixed * k1;
                }
            }
            offset += destWidth;
        }
        return drawn;
    }

    final void decodeImage(int[] dest, byte[] src, int srcIndex, int srcEnd) {
        int shadingLevel = 0;
        int destIndex = 0;
        int[] table = palette;
        if (table == null) {
            table = new int[106]; // 106 recent colours
            palette = table;
        } else {
            for (int n = 0; n < 106; n++) table[n] = 0;
        }
        int tblInd = 0, currenty = 0;

        while (true) {
            int o = src[srcIndex++] & 255; // next code
            if (o >= 150) {
                // recently used colour
                dest[destIndex++] = table[o - 150];
                continue;
            }
            if (o < 128) {
                // 15-bit RGB colour, remembered in the table
                o = o << 8 | src[srcIndex++] & 255;
                int r = (o & 31744) << 9;
                int g = (o & 992) << 6;
                int b = (o & 31) << 3;
                int c = r | g | b;
                table[tblInd++] = c;
                if (tblInd == 106) tblInd = 0;
                dest[destIndex++] = c;
                continue;
            }
            int l2 = 0;
            // tag the opaque pixels since the last shaded one with their remaining run length
            for (l2 = destIndex - currenty; l2 >= 16; l2--) dest[destIndex - l2] |= 255 << 24;
            for ( ; l2 != 0; l2--) dest[destIndex - l2] |= 240 << 24 | l2 - 1 << 24;
            while (o >= 134) { // transparent runs
                o -= 134;
                if (o == 0) {
                    if (srcIndex == srcEnd) return; // end of data
                    o = src[srcIndex++] & 255;
                    shadingLevel = o & 15;
                    o >>= 3;
                    o += 16;
                }
                // runs of 16 transparent pixels
                for (; o >= 16; o--) dest[destIndex++] = 15 << 24;
                // the remaining transparent pixels
                for (; o-- > 0; ) dest[destIndex++] = o << 24;
                o = src[srcIndex++] & 255;
                if (o >= 150) break;
            }
            if (o >= 128 && o < 134) {
                // explicit shading level
                shadingLevel = o - 127;
                o = src[srcIndex++] & 255;
            }

            int c = 0;
            if (o >= 150) c = table[o - 150]; // translate through the color table
            else {
                o = o << 8 | src[srcIndex++] & 255;
                int r = (o & 31744) << 9;
                int g = (o & 992) << 6;
                int b = (o & 31) << 3;
                c = r | g | b;
                table[tblInd++] = c;
                if (tblInd == 106) tblInd = 0;
            }
            if (shadingLevel <= 2) {
                if (shadingLevel == 1) c = c >> 3 & 2039583;
                else {
                    c = c >> 2 & 4144959;
                }
            } else if (shadingLevel <= 4) {
                c = c >> 1 & 8355711;
            } else {
                c = (c >> 1 & 8355711) + (c >> 2 & 4144959);
            }
            dest[destIndex++] = shadingLevel << 28 | c;
            currenty = destIndex;
        }
    }
}
