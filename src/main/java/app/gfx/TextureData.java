/*
 * Holds a named texture's pixels and size, recording log2Size only for square power-of-two sizes.
 */
package app.gfx;

public class TextureData {
    public String name;
    public int log2Size;
    public int mipCount;
    public boolean tiled;
    public int width;
    public int height;
    public int[] pixels;

    public final void setup(String id, int[] resTable, int texWidth, int texHeight, boolean flag) {
        name = id;
        pixels = resTable;
        width = texWidth;
        height = texHeight;
        tiled = flag;
        if (texWidth == texHeight) {
            int shift = -1;
            int bitPattern = texWidth;
            // shift ends as bit length minus one: 64 gives 6 and 1 << 6 equals 64; 48 gives 5, and
            // 32 differs, so log2Size is unchanged.
            while (bitPattern != 0) {
                bitPattern >>= 1;
                shift++;
            }
            if (1 << shift == texWidth) {
                log2Size = shift;
            }
        }
    }
}
