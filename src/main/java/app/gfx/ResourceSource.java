/*
 * Platform services the graphics code calls through one interface: opening streams, decoding
 * images into int pixels, repainting, sleeping, playing clips, and storing or checking named
 * bytes.
 */
package app.gfx;

import java.io.InputStream;

public interface ResourceSource {

	public boolean playClip(String name, boolean throttled);

	public void exit();

	public boolean decodeInto(byte[] data, int start, int len, int width, int height, int[] dst, int pos);

	public String getName();

	public InputStream openStream(String location);

	public void repaintArea(int left, int top, int right, int bottom);

	public void flush();

	public void setName(String name);

	public int getVersion();

	public void sleep(int ms);

	public boolean saveBytes(String name, byte[] data);

	public boolean checkBytes(String name, byte[] hash);
}
