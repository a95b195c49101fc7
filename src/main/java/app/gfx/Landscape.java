/*
 * Renders a height-map landscape under a sky gradient, then draws its child sprites projected from
 * the camera position and yaw. renderGround casts one ray per pair of columns through the
 * LightMap, painting ground upward and sky above it. It targets the inherited pixel buffer when
 * one exists, redrawing only while dirty, and otherwise the destination. updateTransform hashes
 * camera and child state to choose what to reproject, and initPalette allocates the sky palette
 * and column depth table that renderGround reads.
 */
package app.gfx;

public class Landscape extends BufferedCanvas {

   public int cosine = 32768;
   public int sine;
   public boolean dirty;
   int[] skyPalette;
   /**
    * Per column, the top ground row found by the last trace that started at row 0; sky above it is
    * not repainted in the retained buffer.
    */
   short[] columnDepths;
   public LightMap map;
   public int scale;
   int horizon;
   public SpriteBank textures;

   protected final void paint(int[] dstPixels, int dstWid, int dstHig,
                               int clipX0, int clipY0, int clipX1, int clipY1)
   {
      // Ground is redrawn into the retained buffer only while dirty, and dirty clears only when
      // the clip covers the whole canvas, so a partial redraw keeps it set.
      if (pixels != null) {
         if (dirty) {
            if (clipX0 == 0 && clipY0 == 0 && clipX1 == width && clipY1 == height)
               dirty = false;
            renderGround(pixels, dstWid, dstHig, clipX0, clipY0, clipX1, clipY1);
         }
         super.paint(dstPixels, dstWid, dstHig, clipX0, clipY0, clipX1, clipY1);
      }
      else
         renderGround(dstPixels, dstWid, dstHig, clipX0, clipY0, clipX1, clipY1);

      renderSprites(dstPixels, dstWid, dstHig, clipX0, clipY0, clipX1, clipY1);
   }

   private void renderSprites(int[] dstPixels, int dstWid, int dstHig,
                              int clipX0, int clipY0, int clipX1, int clipY1)
   {
      // Children without a SpriteBank are skipped; the rest are clipped to the clip rectangle and
      // drawn only if some width and height remain.
      for (Node sprite = firstChild; sprite != null; sprite = sprite.nextSibling) {
         SpriteBank bank = sprite.sprites;
         if (bank != null) {
            int color = sprite.scale;
            int x0 = sprite.boundLeft, y0 = sprite.boundTop, x1 = sprite.boundRight, y1 = sprite.boundBottom;
            int u0 = 0;
            // Clip.
            if (x0 < clipX0)
               x0 = clipX0;
            if (y0 < clipY0)
               y0 = clipY0;
            if (x1 > clipX1)
               x1 = clipX1;
            if (y1 > clipY1)
               y1 = clipY1;
            // Draw any visible parts.
            if (y0 < y1) {
               int frame = sprite.frameIndex;
               int fixU = sprite.originX;
               int fixV = sprite.originY;
               int dv = sprite.zOrder >> 15;

               if (x0 < x1)
                  bank.drawFrame(frame, dstPixels, dstWid, dstHig,
                                 x0, y0, x1, y1, fixU, fixV, color, dv, sprite.alpha);

               if (u0 != 0) {
                  // Wrap-around part, if there is one.
                  int wx0 = sprite.boundLeft;
                  int wy0 = sprite.boundBottom - u0;
                  if (wx0 < clipX0)
                     wx0 = clipX0;
                  if (wx0 < x1) {
                     int wDu = fixU - (u0 << 15);
                     int wDv = wy0 << 15;
                     if (wy0 < clipY0)
                        wy0 = clipY0;
                     if (wy0 < y1)
                        bank.getFrame(frame);
                  }
               }
            }
         }
      }
   }

   private final void renderGround(int[] dstPixels, int dstWid, int dstHig,
                                   int clipX0, int clipY0, int clipX1, int clipY1)
   {
      // x and z carry 16 fractional bits and index a 256 by 256 height map that wraps at its
      // edges. Each ray stops at csi 1536 or when filling passes the top clip row. Its step grows
      // after misses and shrinks to refine hits that overshoot.
      int o_dst = dstWid;
      int d_sin = sine;
      int d_cos = cosine;
      // Per-row vertical ray increment; dy0 is the slope of the bottom clip row relative to the
      // horizon.
      int zv0 = 32768 / scale; 
      int dy0 = -zv0 * (clipY1 - horizon);
      int endRow = clipY1 * o_dst;
      int startRow = clipY0 * o_dst;
      LightMap map = this.map;
      SpriteBank textures = this.textures;
      int[] skyPalette = this.skyPalette;
      short[] columnDepths = this.columnDepths;
      int[] cells = map.values;

      // z >> 15 always lies within -65536..65535, so this band never matches and the first hit
      // always fetches a texture.
      map.band = 0x80000001;

      int yp = 0;
      Object texData = null;
      int[] texels = null;
      int xp = 0;
      int colHgt = sampleHeight(posX, posZ);
      // A camera less than 10922 above the ground beneath it starts its rays 128 steps out instead
      // of 32.
      boolean isClose = colHgt + 10922 > posY;

      for (int i = clipX0; i < clipX1; i += 2) {
         int y1 = clipY1;
         int dst = endRow + i;
         int md = columnDepths[i];
         if (md < clipY0)
            md = clipY0;

         byte[] levels = map.data;
         int base = map.baseLevel;
         int r = 0, g = 0, b = 0, c1 = base, c2 = base, c3 = base, c4 = base;

         // Columns whose recorded depth is at least 3 rows past clipY1 skip the trace.
         if (md - 3 < clipY1) { 
            // The column's offset from screen centre, rotated by yaw together with the forward
            // direction, gives the ray's x and z steps.
            int ex = (i - (o_dst >> 1)) * zv0 >> 3;
            int dx = (ex * d_cos >> 15) - (-d_sin >> 3); 
            int dz = (-d_cos >> 3) + (ex * d_sin >> 15);
            int dy = dy0;
            int x = posX;
            int y = posY << 3; 
            int z = posZ;
            int ddr = 0;
            int zv = zv0;
            int missed = 1;
            int du = 1;
            int csi = 32;
            if (isClose) {
               csi = (csi << 2);
               x += 32 * 4 * dx; 
               y += 32 * 4 * dy; 
               z += 32 * 4 * dz; 
               ddr += 32 * 4 * zv; 
            }
            else {
               x += 32 * dx; 
               y += 32 * dy; 
               z += 32 * dz; 
               ddr += 32 * zv; 
            }

            for (; csi < 1536; csi += du) {
               x += dx;
               y += dy;
               z += dz; 

               int p = ((( z >> 16) << 8) | (( x >> 16) & 255));
               int h1 = (levels[p & 0xffff] & 255) << 12;
               int h2 = (levels[(p + 1) & 0xffff] & 255) << 12;
               p += 256; 
               int h3 = (levels[p & 0xffff] & 255) << 12;
               int h4 = (levels[(p + 1) & 0xffff] & 255) << 12;
               // Interpolate the points to estimate the terrain height.
               int mux = (x >> 4) & 0xfff; 
               int muz = (z >> 4) & 0xfff; 
               int hs = h1;
               if (h1 != h2)
                  hs += (((h2 - h1) * mux) >> 12);
               int he = h3;
               if (h3 != h4)
                  he += (((h4 - h3) * mux) >> 12);
               if (hs != he)
                  hs += (((he - hs) * muz) >> 12);

               int ground = hs << 3;
               int above = ground - y;
               // The ray is under the terrain. A hit counts at the finest step or when it overshot
               // by no more than ddr; otherwise the step is undone and halved.
               if (above > 0) {
                  missed = 0;
                  if (du <= 1 || above <= ddr) {
                     // Get the surface texture.
                     int my = x >> 11; 
                     if (map.band != z >> 15 || map.spanStart > my || my >= map.spanEnd)
                        texels = textures.getFrame(cells[map.computeIndex(x, z)]).pixels;
                     int textureColor = texels[((((z >> 13) & 63) << 6) | ((x >> 13) & 63))];
                     // Get the brightness.
                     if (h1 != h4 || h1 != h3 || h1 != h2) {
                        // Only sloped cells are shaded, by the gap between this height and a
                        // LightMap sample half a cell further on both axes.
                        int hgt = hs - map.sampleBilinear(x + 32768, z + 32768);
                        if (hgt != 0)
                           textureColor = map.shadeColor(textureColor, hgt);
                     }

                     // By operator precedence this is ((csi >> 3) + 2) << 24 joined to the RGB,
                     // putting a distance in the top byte; csi 200 gives 27.
                     int v12 = (csi >> 3) + 2 << 24 | textureColor & 0xffffff;
                     // Each filled row raises the ray by ddr, and passing the top clip row ends
                     // the whole column.
                     while (ground > y) {
                        dst -= o_dst;
                        if (dst < startRow) {
                           csi = 1536; // End.
                           break;
                        }
                        dstPixels[dst] = v12; 
                        dstPixels[dst + 1] = v12; 
                        dy += zv;
                        y += ddr;
                        --y1;
                     }
                     ddr += zv;
                     continue;
                  }
                  // Backtrack with a smaller step.
                  x -= dx;
                  y -= dy;
                  z -= dz;
                  csi -= du;
                  du >>= 1;
                  zv >>= 1;
                  dx >>= 1;
                  dy >>= 1;
                  dz >>= 1;
               }
               else if (missed != 0 && du < 16) {
                  // Grow the step size.
                  ddr += zv;
                  // The step doubles only after two misses in a row, up to 16; the first miss
                  // after a hit only sets missed.
                  du <<= 1;
                  zv <<= 1;
                  dx <<= 1;
                  dy <<= 1;
                  dz <<= 1;
               }
               else {
                  missed = 1;
                  ddr += zv;
               }
            }

            if (clipY0 == 0)
               columnDepths[i] = (short)y1;
         }

         // Without a retained buffer nothing earlier survives, so sky fills the column up to the
         // top clip row.
         if (pixels == null)
            md = clipY0;

         // Paint the sky to each depth trace.
         while (--y1 >= md) { 
            dst -= o_dst;
            int v8 = skyPalette[y1];
            dstPixels[dst] = v8; 
            dstPixels[dst + 1] = v8; 
         }
      }
   }

   public final int sampleHeight(int u, int v)
   {
      return map.sampleBilinear(u, v);
   }

   /**
    * Sets dirty when map.castShadow returns true, so the ground is redrawn.
    */
   public final void mark(int x, int y, int z, int radius)
   {
      if (map.castShadow(x, y, z, radius))
         dirty = true;
   }

   final void updateTransform(int x, int y, int z)
   {
      // Multiplier-31 hash of camera state; a change dirties the whole area and reprojects every
      // child, otherwise only children whose own hash changed are reprojected.
      int t = (((((posX * 31 + posY) * 31 + posZ) * 31 + yaw) * 31 + horizon) * 31 + width) * 31 + height;
      if (t != lastHash) {
         lastHash = t;
         dirty = true;
         updateBounds(x, y, z);
         addDirtyRect(boundLeft, boundTop, boundRight, boundBottom);
         for (Node next = firstChild; next != null; next = next.nextSibling) {
            int dt = (((((next.posX * 31 + next.posY) * 31 + next.posZ) * 31 + next.frameIndex) * 31 + next.yaw)
                                    * 31 + next.pitch) * 31 + next.roll;
            next.lastHash = dt;
            projectSprite(next);
         }
      }
      else {
         for (Node next = firstChild; next != null; next = next.nextSibling) {
            int dt = (((((next.posX * 31 + next.posY) * 31 + next.posZ) * 31 + next.frameIndex) * 31 + next.yaw)
                                    * 31 + next.pitch) * 31 + next.roll;
            if (dt != next.lastHash) {
               next.lastHash = dt;
               // Invalidating before and after projection covers both the old and the new bounds.
               next.invalidate();
               projectSprite(next);
               next.invalidate();
            }
         }
      }
   }

   public final void setAngle(int angle)
   {
      // Angles wrap to 15 bits, and sine and cosine are recomputed only when the angle changes.
      int a = angle & 0x7fff;
      if (a != this.yaw) {
         this.yaw = a;            
         cosine = cos(a);
         sine = sin(a);         
      }
   }

   public final void setHorizon(int height)
   {
      horizon = height;
   }      

   public final void projectSprite(Node q)
   {
      // Rotates the child's offset from the camera by yaw into a depth and a lateral x, then
      // scales by scale / depth around half the width and the horizon, in 15-bit fixed point.
      // Depths outside 262144..50331648 (exclusive) get an empty rectangle instead.
      int x0 = 0;
      int y0 = 0;
      // Scale and find the bounding rectangle on screen. 
      int ox = (q.posX - posX); 
      int oz = (posZ - q.posZ); 
      int depth = mulFixed(oz, cosine) + mulFixed(ox, sine);
      if (depth > 262144 && depth < 50331648) {
         x0 = mulFixed(ox, cosine) - mulFixed(oz, sine);
         y0 = (q.posY - posY);
         int z0 = q.scaleY;
         long mu = ((long)scale << 30) / depth;
         q.updateBounds((width << 14) + (int)((mu * x0) >> 15),
                       (horizon << 15)  
                                - (int)((mu * y0) >> 15), 
                                  (int)( (mu * z0) >> 15));
         q.setLayer(depth);
      }
      else { 
         q.boundLeft = 0;
         q.boundRight = 0;
         q.boundTop = 0;
         q.boundBottom = 0;
      }
   }

   public final void initPalette(int topColor, int bottomColor)
   {
      skyPalette = new int[height];
      // Gradient rows end at the horizon offset by the scaled camera height, clamped to the
      // canvas; with 128 rows dp is 256 and row 64 sits halfway.
      int horizonRow = horizon + (mulFixed(scale, posY) / 192);
      if (horizonRow > height)
         horizonRow = height;

      int dp = 32768 / horizonRow;
      int i = 0;
      while (i < horizonRow) {
         int t = i * dp;
         skyPalette[i] = 0xff000000 | lerpColor(topColor, bottomColor, t);
         ++i;
      }
      int c = bottomColor | 0xff000000;
      while (i < height)
         skyPalette[i++] = c;

      columnDepths = allocShorts(width);
   }

   public Landscape(int wid, int hig, boolean translucent)
   {
      resize(wid, hig);
   }
}// end Landscape
