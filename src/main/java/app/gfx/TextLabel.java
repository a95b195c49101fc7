/*
 * A Node that paints a background fill, multi-line text and a trailing run of characters in a
 * BitmapFont. The trailing run lives in chars in reverse order, up to the capacity set by
 * setCapacity, so setValue can store digits least significant first. paint, updateSize and
 * getValue all walk that run from the end to get reading order. updateSize measures both parts
 * into width and height and sums their characters into textHash, which cacheKey folds in.
 */
package app.gfx;

import java.io.IOException;
import java.io.InputStream;

public class TextLabel extends Node {

   // Trailing characters, stored in reverse order.
   byte[] chars;
   int length;
   int capacity;
   BitmapFont font;
   String text;
   int textColor;
   int textHash;

   protected final int cacheKey(int sx, int sy, int tint)
   {
      return super.cacheKey(sx, sy, tint) + (textHash << 3) + textColor; 
   }

   protected final void paint(int[] dstPixels, int dstWid, int dstHig,
                               int x0, int y0, int x1, int y1)
   {
      int tint = this.alpha;
      // Combines the label's own alpha with the parent's, where a value of 32768 leaves the other
      // unchanged.
      if (parent != null && parent.alpha != 32768) {
         if (tint == 32768)
            tint = parent.alpha;
         else
            tint = mulFixed(tint, parent.alpha);
      }
      blendRect(dstPixels, dstWid, dstHig,
               x0, y0, x1, y1, fillColor, fillColor >> 24);

      int len = text == null ? 0 : text.length();
      // Text starts one pixel in from originX, matching xp = 1 in updateSize; positions are 15-bit
      // fixed point.
      int sx0 = originX + 32768;
      int sx1 = sx0;
      int sy = originY;
      int fh = font.getHeight() << 15;
      // A line is drawn only when its bottom reaches below y0.
      int minLineY = (y0 << 15) - fh;
      for (int i = 0; i < len; ++i) {
         char ch = text.charAt(i);
         if (ch == '\n') {
            sy += fh;
            sx1 = sx0;
            if ((sy >> 15) > y1)
               break;
         }
         else if (ch == '\t')
            sx1 += font.tabAdvance((sx1 - originX) >> 15) << 15;
         else {
            int charWid = font.glyphWidth(ch);
            if (charWid != 0) {
               if (ch != ' ') {
                  int xc1 = sx1 >> 15;         
                  int xc2 = xc1 + charWid;
                  if (xc1 < x0)
                     xc1 = x0;
                  if (xc2 > x1)
                     xc2 = x1;
                  if (xc1 < xc2)
                     if (sy > minLineY)
                        font.drawGlyph(ch, dstPixels, dstWid, dstHig,
                                       x0, y0, x1, y1, sx1, sy, textColor, tint);
               }
               sx1 += charWid << 15;
            }
         }
      }
      // Finally, render numeric data.
      for (int i = length - 1; i >= 0; --i) {
         // Trailing characters follow on the last text line, and reading chars from the end
         // restores their order.
         char ch = (char)chars[i];
         int chStep = font.glyphWidth(ch) << 15;
         if (chStep != 0 && ch != ' ') { // don't draw whitespace.
            font.drawGlyph(ch, dstPixels, dstWid, dstHig, x0, y0, x1, y1, 
                           sx1, sy, textColor, tint);
         }
         sx1 += chStep;
      }
   }

   /**
    * Returns the default system font.
    */
   public static final BitmapFont getDefaultFont()
   {
      return defaultFont;
   }

   /**
    * Parses the trailing characters as a decimal number.
    */   
   public final int getValue()
   {
      int value = 0;
      // With chars {'3','2','1'} and length 3, this gives 123.
      for (int i = length - 1; i >= 0; --i) 
         value = 10 * value + (chars[i] - '0');
      return value;
   }

   /**
    * Updates the flexible dimensions for flow layout content.
    */   
   public final void updateSize()
   {
      // With a child, the label takes the child's size; otherwise it measures its own text.
      if (firstChild != null) {
         width = firstChild.width;
         height = firstChild.height;
      }
      else {
         textHash = 0;
         if (font == null)
            return;
         int xmax = 0;
         // xp starts at 1 for the left inset; each newline adds a line height and records the
         // widest line so far.
         int xp = 1;
         int lineHeight = font.getHeight();
         int h = lineHeight;

         String text = this.text;
         if (text != null) {
            int len = text.length();
            for (int i = 0; i < len; ++i) {
               char c = text.charAt(i);

               textHash += c;

               if (c == '\n') {
                  h += lineHeight;
                  if (xp > xmax) {
                     xmax = xp;
                  }
                  xp = 1;
               }
               else if (c == '\t')
                  xp += font.tabAdvance(xp);
               else {
                  xp += font.glyphWidth(c);
               }
            }
         }

         // Scan the numeric data.
         for (int i = length - 1; i >= 0; --i) {
            char ch = (char)chars[i];
            textHash += ch;
            xp += font.glyphWidth(ch);
         }

         if (xp > xmax)
            xmax = xp;

         width = xmax;
         height = h;
      }
   }

   public final void showBuffer(StringBuffer buf)
   {
      // length is reset first, so a null buffer clears the trailing run.
      length = 0; 
      if (buf == null)
         return; 
      // Copies buf in reverse and stops at capacity, so the last characters are kept: "12345" with
      // capacity 3 shows "345".
      int i = buf.length() - 1;
      for (; i >= 0; --i) {
         chars[length++] = (byte)buf.charAt(i);
         if (length == capacity)
            break;
      }
      updateSize();
   }

   /**
    * Sets the default system font to be used by text widgets.
    */   
   public static final void setDefaultFont(BitmapFont font)
   {
      defaultFont = font;
   }

   /**
    * Shows a non-negative number as the trailing characters.
    */   
   public final void setValue(int value)
   {
      length = 0; 
      do {
         // Digits go in least significant first, and the do loop stores 0 as "0". Only the lowest
         // capacity digits are kept, so 12345 with capacity 3 shows "345".
         chars[length++] = (byte)('0' + (value % 10));
         value /= 10;
      }
      while (value != 0 && length < capacity); 

      updateSize();         
   }

   /**
    * Sets the text capacity.
    */   
   public final void setCapacity(int capacity)
   {
      this.capacity = capacity; 
      // chars must be allocated here before setValue or showBuffer. width then grows by capacity
      // widths of '0', which needs a font.
      chars = new byte[capacity];
      // Allocate space to show the value.
      this.width += capacity * font.glyphWidth('0');
   }

   /**
    * Loads text from a resource. 
    */   
   public final void loadText(ResourceSource resources, String name)
   {
      StringBuffer b = new StringBuffer("/");
      b.append(name);
      InputStream stream = resources.openStream(b.toString());
      if (stream == null)
         return;
      StringBuffer buf = new StringBuffer();
      try {
         int c;
         for (;;) {
            // Each byte becomes one char; a read error keeps what was read, and that text is still
            // wrapped.
            c = stream.read();
            if (c == -1)
               break;
            buf.append((char)c);
         }
         stream.close();
      } 
      catch (IOException e) {
         try {
            stream.close();
         }
         catch (IOException x) {
         }
      }
      // Fit in the box.
      wrapText(buf);         
   }

   public final void setText(String label) 
   { 
      text = label;
      updateSize(); 
   }

   /**
    * Wraps the text at spaces to fit the label width.
    */   
   public final void wrapText(StringBuffer buf)
   {
      // Greedy wrap against the current width: when a line overflows, its last space becomes a
      // newline and xp keeps only the width after that space. With width 20, glyphs of 6 and a
      // space of 4, "ab cd" overflows at c (23) and breaks at the space. A line with no space
      // keeps growing.
      if (font == null)
         font = defaultFont; 
      int xp = 1;
      int wid = this.width;
      int len = buf.length();
      int breakpoint = -1;
      int breakpointX = 0;
      for (int i = 0; i < len; ++i) {
         char c = buf.charAt(i);
         if (c == '\n') { 
            xp = 1;
            breakpoint = -1;
            breakpointX = 0;
         }
         else {
            xp += font.glyphWidth(c);
            if (c == ' ') {
               breakpoint = i;
               breakpointX = xp;
            }
            if (xp > wid) {
               xp -= breakpointX;
               if (breakpoint != -1)
                  buf.setCharAt(breakpoint, '\n');
               breakpoint = -1; 
               breakpointX = 0;
            }
         }
      }
      setText(buf.toString());
   }

   /**
    * Sets the default text color.
    */   
   public static final void setDefaultColor(int color)
   {
      defaultColor = color;
   }

   public final String toString()
   {
      return text;
   }
   public static int defaultColor;
   static BitmapFont defaultFont;  

   public TextLabel()
   {
      // Defaults are read at construction, so later setDefaultFont or setDefaultColor calls do not
      // change existing labels.
      font = defaultFont;
      textColor = defaultColor;
   }

   public TextLabel(BitmapFont font, String label)
   {
      this.font = font;
      textColor = defaultColor;
      setText(label);
   }

   /**
    * Constructs a new TextLabel.
    */   
   public TextLabel(String label)
   {
      font = defaultFont;
      textColor = defaultColor;
      setText(label);
   }

}// end TextLabel
