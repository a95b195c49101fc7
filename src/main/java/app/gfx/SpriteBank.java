/*
 * Loads sprite frames on demand from resources named /<prefix><n>.bin, which together form one
 * continuous byte range with 32768 positions per file, so position p lives in file p >> 15. The
 * constructor reads the header and frame 0; getFrame decodes other frames when first asked and
 * marks them used. When a pixel allocation runs out of memory, evictBytes frees frames not used
 * since its last pass. All reads share stream and position.
 */
package app.gfx;

import java.io.IOException;
import java.io.InputStream;

public class SpriteBank extends FixedMath {

	StringBuffer pathBuffer;
	ResourceSource source;
	int frameCount; // current sprite count
	int archiveIndex;
	InputStream stream; // current inputstream
	public boolean evicted; // objects have been removed from the array
	int evictCursor; // next slot to check when evicting
	Blitter[] frames; // loaded frames by index
	/**
	 * Bytes below 623 are written only when frame 0 loads (and at 163 to 166 for kind 106), so
	 * they form a prefix shared by later frames.
	 */
	byte[] readBuffer; // buffer
	int position; // stream position
	int[] frameOffsets; // sprite offset array
	String[] frameNames; // sprite name array
	String archivePrefix; // Prefix on map files

	/**
	 * Releases the frame's pixels and clears its slot.
	 * 
	 * @param id
	 */
	public final void unloadFrame(int id) {
		Blitter frame = frames[id];

		if (frame != null) {
			trackInts(frame.pixels);
			frames[id] = null;
		}
	}

	/**
	 * Goes through getFrame, which loads the frame if needed and marks it used.
	 */
	public final int drawFrame(int id, int[] dest, int destWidth, int destHeight, int x0, int y0, int x1, int y1,
			int originXFixed, int originYFixed, int scaleFixed, int alphaFixed, int brightnessFixed) {
		return getFrame(id).blitScaled(dest, destWidth, destHeight, x0, y0, x1, y1, originXFixed, originYFixed, scaleFixed, alphaFixed, brightnessFixed);
	}

	/**
	 * A second-chance sweep from evictCursor covering at most two laps. A used frame only loses
	 * its flag; an unused one has its pixels freed and pixels.length * 4 subtracted from bytes.
	 * Slot 0 is never freed. Returns true once bytes reaches zero and saves the cursor so the next
	 * sweep resumes there.
	 */
	public final boolean evictBytes(int bytes) {
		evicted = true;

		int id = evictCursor;
		for (int i = 0; i < frameCount * 2; i++) {

			Blitter frame = frames[id];
			if (frame != null && id != 0) {

				if (frame.used) {
					frame.used = false;
				} else {

					if (frame.pixels != null) {
						bytes -= frame.pixels.length << 2;
						trackInts(frame.pixels);
						frame.pixels = null;
						frames[id] = null;

						if (bytes <= 0) {
							evictCursor = id;
							return true;
						}
					}
				}
			}

			id++;
			if (id == frameCount) // wrap around to the first slot
				id = 0;
		}

		evictCursor = id;
		return false;
	}

	/**
	 * An IOException is dropped, so the slot is read again after the load attempt.
	 */
	public final Blitter getFrame(int id) {

		Blitter frame = frames[id];
		if (frame == null) {
			try {
				loadFrame(id);
			} catch (IOException e) {
			}
			frame = frames[id];
		}

		frame.used = true;
		return frame;
	}

	/**
	 * Exact-name linear search; returns -1 when the name is absent.
	 */
	public final int findIndex(String s) {
		for (int i = 0; i < frameNames.length; i++)
			if (s.equals(frameNames[i]))
				return i;

		return -1;
	}

	private final void loadArchive(String name) {
		archivePrefix = name;
		pathBuffer = new StringBuffer();
		position = 0;
		selectArchive(0);

		try {
			position = 0;

			int count = readVarInt(); // total number of pixmaps
			frameCount = count;
			frames = new Blitter[count];
			frameNames = new String[count];
			frameOffsets = new int[count + 1];

			// readBuffer is created only when this length is non-zero, and loadFrame and
			// ensureBuffered both need it.
			int len = readVarInt();
			if (len != 0)
				readBuffer = new byte[len];

			StringBuffer sb = new StringBuffer();

			// Each entry is a varint size followed by a name with a one-byte length; the name
			// bytes bypass readVarInt, so position is advanced by hand.
			for (int i = 1; i <= count; i++) {
				frameOffsets[i] = readVarInt(); // offset

				int name_len = stream.read(); // byte
				sb.setLength(name_len);

				for (int k = 0; k < name_len; k++)
					sb.setCharAt(k, (char) stream.read());

				frameNames[i - 1] = sb.toString();
				position += name_len + 1;
			}

			// Prefix sums turn sizes into start offsets: with the header ending at 40 and sizes
			// 100 and 50, frameOffsets becomes 40, 140, 190, so frame id spans frameOffsets[id] to
			// frameOffsets[id + 1].
			frameOffsets[0] = position; // current stream position

			for (int i = 1; i <= count; i++)
				frameOffsets[i] += frameOffsets[i - 1];

			loadFrame(0);
		} catch (IOException e) {
		}

	}

	/**
	 * Opens the archive file with the given number.
	 * 
	 * @param n
	 *            as archive number
	 */
	private final void selectArchive(int n) {
		// Resets position to n << 15, the file's first global offset; a failed open leaves stream
		// null.
		StringBuffer sb = pathBuffer;
		sb.setLength(0);
		sb.append('/').append(archivePrefix).append(n).append(".bin");
		String resName = sb.toString();

		try {
			if (stream != null)
				stream.close();
			stream = source.openStream(resName);
		} catch (IOException e) {
			stream = null;
		}

		position = n << 15;
		archiveIndex = n;
	}

	private final void loadFrame(int id) throws IOException {

		// Seeks to the frame start and reads its varint header; remaining is the number of frame
		// bytes after that header.
		ensureBuffered(frameOffsets[id]);

		Blitter frame = new Blitter();
		frame.kind = (byte) readVarInt();
		int width2 = readVarInt();
		frame.stride = (short) width2;
		int height2 = readVarInt();
		frame.height = (short) height2;

		frame.anchorX = (short) readVarInt();
		frame.anchorY = (short) readVarInt();
		int streamPos = position;
		int remaining = frameOffsets[id + 1] - streamPos;
		int bufferLimit = remaining;
		int bufferPos;

		// Frame 0 lands at offset 0, while other frames go after the 623-byte prefix, which
		// bufferLimit then includes.
		if (id == 0)
			bufferPos = 0;
		else {
			bufferPos = 623;
			bufferLimit += 623;
		}

		int alpha_remaining = 0;

		// A zero alpha length marks the frame opaque and removes its one byte from the counts.
		// Otherwise the varint bytes and the alpha bytes come off bufferLimit, so alpha runs start
		// there. For example, id 3 with remaining 500, a 2-byte varint and 60 alpha bytes reads
		// 498 bytes and gets bufferLimit 1061.
		if (frame.kind == 106) {
			alpha_remaining = readVarInt();
			if (alpha_remaining == 0) {
				frame.opaque = true;
				bufferLimit--;
				remaining--;
			} else {
				bufferLimit = (bufferLimit - alpha_remaining) - (position - streamPos);
				remaining = remaining - (position - streamPos);
			}
		} else if (frame.kind == 111) {
			frame.opaque = true;
			frame.kind = 114;
		}

		int toRead = remaining;
		// End of stream means the frame continues in the next file, which ensureBuffered opens.
		while (toRead > 0) {

			int read = stream.read(readBuffer, bufferPos, toRead);
			if (read == -1) {
				ensureBuffered(position);
			} else {
				toRead -= read;
				bufferPos += read;
				position += read;
			}
		}

		int sizePixels = width2 * height2;

		int[] newpixels = null;

		// Frees at least sizePixels * 4 bytes and retries; if that fails, the slot is left empty.
		do {
			try {
				newpixels = allocInts(sizePixels);
			} catch (OutOfMemoryError oom) {
				if (!evictBytes(sizePixels << 2))
					return;
			}
		} while (newpixels == null);

		frame.pixels = newpixels;

		byte[] buffer = readBuffer;

		switch (frame.kind) {
		case 106: {
			// Stores height and then width, two bytes each with the high byte first, in the prefix
			// given to decodeInto.
			buffer[166] = (byte) width2;
			buffer[165] = (byte) (width2 >> 8);
			buffer[164] = (byte) height2;
			buffer[163] = (byte) (height2 >> 8);

			source.decodeInto(buffer, 0, bufferLimit, width2, height2, newpixels, 0);

			if (alpha_remaining != 0) {

				int alpha_pos = 0;
				int frame_pos = bufferLimit;

				// alpha runs: high nibble is the run length (0 means 16), low nibble the alpha level
				while (sizePixels != 0) {
					int alpha_data = buffer[frame_pos++] & 0xff;

					int alpha_count = alpha_data >> 4;
					if (alpha_count == 0)
						alpha_count = 16;
					int alpha_val = alpha_data & 0xf;
					// The shift keeps only the low nibble, in bits 28 to 31, so the value is zero
					// exactly when the level is zero.
					int alpha_value = alpha_data << 28;
					sizePixels -= alpha_count;

					if (alpha_value == 0) {
						// Bits 24 to 27 hold the number of pixels left in the run, so a run of 3
						// stores 2, 1, 0.
						while (alpha_count-- != 0)
							newpixels[alpha_pos++] = alpha_count << 24;
						continue;
					}

					if (alpha_val == 15) {
						while (alpha_count-- != 0) {
							newpixels[alpha_pos] = alpha_value | alpha_count << 24 | newpixels[alpha_pos] & 0xffffff;
							alpha_pos++;
						}
						continue;
					}

					// Partial levels scale colour by level / 16; red and blue share one multiply
					// because neither spills into the other, so 0xFF8040 at level 8 becomes
					// 0x7F4020.
					while (alpha_count-- != 0) {

						int pixel = newpixels[alpha_pos];
						int redBlue = (pixel & 0xff00ff) * alpha_val;
						redBlue = redBlue >> 4;
						redBlue &= 0xff00ff;

						int green = (pixel & 0xff00) * alpha_val;
						green = green >> 4;
						green &= 0xff00;

						newpixels[alpha_pos] = alpha_value | alpha_count << 24 | (redBlue | green);
						alpha_pos++;
					}
				}
			}
			break;
		}

		case 114: {
			frame.decodeImage(newpixels, buffer, 623, bufferLimit);
			break;
		}

		}

		frames[id] = frame;
	}

	/**
	 * Big-endian 7-bit groups with the high bit as the continuation flag, so 0x81 0x05 gives 1 <<
	 * 7 | 5 = 133. A -1 read opens the next file and retries, and position counts every byte.
	 */
	private final int readVarInt() throws IOException {
		int ret = stream.read();

		if (ret == -1) {
			ensureBuffered(position);
			ret = stream.read();
		}
		position++;

		// if ret >= 128 then load another byte
		if (ret >= 128) {
			ret &= 127;
			int in;
			do {
				in = stream.read();
				if (in == -1) {
					ensureBuffered(position);
					in = stream.read();
				}
				position++;
				ret = (ret << 7) | (in & 0x7f);
			} while (in >= 128);
		}

		return ret;
	}

	/**
	 * Reopens the stream when the target lies in another file or behind the current position,
	 * because the stream only reads forward. It then discards bytes into readBuffer from offset
	 * 623 until it reaches the target. For example, 70000 falls in file 2, which opens at 65536,
	 * so 4464 bytes are skipped. End of stream stops the skip early.
	 */
	final void ensureBuffered(int gfxPos) throws IOException {
		// archive index of the position
		int segID = gfxPos >> 15;
		if (segID != archiveIndex || gfxPos < position) {
			selectArchive(segID);
		}

		int bufferLimit = readBuffer.length - 623;

		while (true) {

			int remaining = gfxPos - position;

			if (remaining == 0)
				break;

			if (remaining > bufferLimit)
				remaining = bufferLimit;

			int read = stream.read(readBuffer, 623, remaining);

			if (read == -1)
				break;

			position += read;
		}
	}

	public SpriteBank(ResourceSource in, String name) {
		source = in;
		loadArchive(name);
	}

}
