/*
 * Loads a proportional bitmap font from a resource stream and draws its anti-aliased glyphs into
 * an int pixel array. load reads a header of variable-length integers, then a per-character table,
 * then one block of run-length-encoded glyph bytes. It uses the stream field through readByte and
 * readVarInt and clears it afterwards. drawGlyph finds a character's bytes through charOffsets and
 * wraps them at its charWidths entry. glyphWidth and tabAdvance give the advances that callers use
 * for layout.
 */
package app.gfx;

import java.io.IOException;
import java.io.InputStream;

public class BitmapFont extends FixedMath {

   // The font height in pixels.
   int height;
   // The ascent in pixels.
   int ascent;
   // The glyph offset.
   int[] charOffsets;
   // The widths of the glyphs in pixels.
   short[] charWidths;
   // The raw data encoding the glyphs.
   byte[] glyphData;
   // The first character defined by this font.
   int firstChar;
   // The last character defined by this font.
   int lastChar;
   // The space character width in pixels.
   int spaceWidth;
   // The tab width in pixels.
   public int tabWidth;
   // The font resource stream.
   InputStream stream;

   public final int getHeight()
   {
      return height;
   }

   /**
    * Prepends a slash to name, and returns false if the resource is missing or if any read fails
    * or ends early.
    */
   public final boolean load(ResourceSource resources, String name)
   {
      try {
         StringBuffer buf = new StringBuffer("/");
         buf.append(name);

         stream = resources.openStream(buf.toString());
         if (stream == null)
            return false;

         // Header info.
         spaceWidth = readVarInt(); 
         tabWidth = spaceWidth * 7;
         height = readVarInt();
         ascent = readVarInt();

         firstChar = readVarInt();
         lastChar = readVarInt();

         // The extra final offset marks where the last character's bytes end, so charOffsets[slot
         // + 1] is always valid.
         int charCount = lastChar - firstChar + 1;
         charOffsets = allocInts(charCount + 1);
         charWidths = allocShorts(charCount);

         // Character definitions.
         int glyphCount = 0;
         for (int i = 0; i < charCount; ++i) {
            charOffsets[i] = glyphCount;
            // This first value counts the character's encoded bytes, not pixels; its pixel row
            // width follows only when that count is non-zero.
            int charWidth = readVarInt();
            glyphCount += charWidth;
            if (charWidth != 0) // Not whitespace.
               charWidths[i] = (short)readVarInt();
         }
         charOffsets[charCount] = glyphCount;
         // Glyph data.
         int dataLen = readVarInt();
         glyphData = allocBytes(dataLen);
         int pos = 0, len; 
         // read may return fewer bytes than asked, so it repeats until none remain; -1 before that
         // means the data is truncated.
         do {
            len = stream.read(glyphData, pos, dataLen);
            if (len == -1)
               throw new IOException("eof");
            pos += len;
            dataLen -= len;
         } 
         while (dataLen != 0);

         stream.close(); // Discard the resource stream.
         stream = null;
         return true;
      }
      catch (IOException e) {
         try {
            stream.close();
         }
         catch (IOException x) {
         }
         stream = null;
         return false;
      }
   }

   private final int readByte() throws IOException {
      int c = stream.read();
      if (c == -1)
         throw new IOException("eof");
      return c;
   }

   /**
    * Big-endian base-128: a first byte below 0x80 is the value itself, otherwise each byte adds
    * seven bits until one lacks the high bit, so 0x81 0x05 gives (1 << 7) | 5 = 133.
    */
   private final int readVarInt() throws IOException {
      int value = readByte();
      if (value >= 0x80) {
         value &= 0x7f;
         int c;
         do {  
            c = readByte(); 
            value = (value << 7) | (c & 0x7f);
         } while (c >= 0x80); 
      }
      return value;
   }

   /**
    * Gap to the next multiple of tabWidth; with tabWidth 28, x 30 gives 26 and x 28 gives a full
    * 28.
    */
   final int tabAdvance(int x)
   {
      // Distance to the next tab stop.
      return tabWidth - x % tabWidth;
   }

   /**
    * Position ox, oy is fixed point with 15 fractional bits, and only pixels of the row-width-w
    * array p inside x0..x1, y0..y1 (upper bounds exclusive) change. A tint of 32768 leaves opacity
    * unscaled and is the only case that adds a shadow.
    */
   final void drawGlyph(
      int charCode,
      int[] p, int w, int h,
      int x0, int y0, int x1, int y1, 
      int ox, int oy, 
      int color, int tint)
   {
      if (charCode >= firstChar && charCode <= lastChar) {
         int slot = charCode - firstChar;
         int dataPos = charOffsets[slot], dataEnd = charOffsets[slot + 1];
         if (dataPos == dataEnd)
            return;

         int x1c = x1 - 1, y1c = y1 - 1;
         int minR = (color >> 16) & 0xff;
         int minG = (color >> 8) & 0xff;
         int minB = color & 0xff;
         int halfColor = (color >> 1) & 0x7f7f7f;

         short rowSize = charWidths[slot];
         byte[] data = glyphData;
         int ex = (ox >> 15) + rowSize;
         int xi = ox >> 15, yi = oy >> 15;

         while (dataPos < dataEnd) {
            // The high nibble is the run length and the low nibble the opacity 0-15.
            int opac = data[dataPos++] & 0xff;
            int span = opac >> 4;
            if (span == 0) // A zero span encodes 16.
               span = 16;
            opac &= 0xf; 
            // For example, opacity 15 at tint 16384 becomes 7 and takes the half-pixel path.
            if (opac != 0 && tint != 32768) 
               opac = (opac * tint) >> 15;
            if (opac == 0) {
               xi += span;
               while (xi >= ex) {
                  xi -= rowSize;
                  ++yi;
               }
            }
            else 
               while (--span != -1) {
                  if (xi >= x0 && xi < x1 && yi >= y0 && yi < y1) {
                     int px = yi * w + xi;
                     switch (opac) {
                        // Blends each channel toward color by opac/16; red 0 blended toward 255 at
                        // opacity 8 gives 127.
                        default:
                           int bc = p[px];
                           int r = (bc >> 16) & 0xff;
                           int g = (bc >> 8) & 0xff;
                           int b = bc & 0xff;
                           bc = (r + (((minR - r) * opac) >> 4)) << 16 
                               | (g + (((minG - g) * opac) >> 4)) << 8
                                | (b + (((minB - b) * opac) >> 4)); 
                           p[px] = bc;
                           break;
                        case 15: // full pixel 
                           p[px] = color;
                           break;
                        case 7: // half pixel
                           p[px] = ((p[px] >> 1) & 0x7f7f7f) + halfColor; 
                           break;
                     }
                     // Add a shadow.
                     if (tint == 32768 && xi < x1c && yi < y1c) {
                        // Darkens the pixel below-right, halving it under strong coverage and
                        // taking off a quarter under light coverage.
                        int sh = p[(yi + 1) * w + xi + 1];
                        if (opac > 7)
                           p[(yi + 1) * w + xi + 1] = ((sh >> 1) & 0x7f7f7f);
                        else
                           p[(yi + 1) * w + xi + 1] 
                                         = (sh & 0xffffff) - ((sh >> 2) & 0x3f3f3f);
                     }
                  }
                  ++xi;
                  if (xi == ex) {
                     ++yi;
                     xi = ox >> 15;
                  }
               }
         }
      }
   }

   /**************************************************************************
    * Returns the width of the character in pixels.
    */
   final int glyphWidth(char charCode) 
   {
      // A space uses spaceWidth, and codes outside the font's range give 0.
      if (charCode == ' ')
         return spaceWidth;
      if (charCode >= firstChar && charCode <= lastChar) {
         int slot = charCode - firstChar;
         return charWidths[slot];
      }
      return 0;
   }

}// end BitmapFont
