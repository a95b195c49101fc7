package app.gfx;

import java.io.InputStream;

public interface ResourceSource {

	public boolean saveFlag(String name, boolean exists);

	public void reset();

	public boolean decodeInto(byte[] data, int start, int len, int width, int height, int[] dst, int pos);

	public String getName();

	public InputStream openStream(String location);

	public void setClip(int pos, int start, int len, int width);

	public void flush();

	public void setName(String name);

	public int getVersion();

	public void setMode(int mode);

	public boolean saveBytes(String name, byte[] data);

	public boolean checkBytes(String name, byte[] hash);
}
