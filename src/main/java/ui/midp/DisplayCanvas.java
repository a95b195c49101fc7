/*
 * Hosts a BufferedCanvas game on a MIDP Canvas: it copies the game's pixel buffer to the screen,
 * turns key and pointer events into game chars, stores byte arrays in record stores, plays WAV
 * clips and runs the game on one background thread. sizeChanged sets needsFullRepaint, and flush
 * or repaintArea resize the game until its size matches the canvas before clearing that flag. Both of
 * those set painted false after requesting a repaint, then poll it with sleep(10) up to 100
 * times, about one second, until paint sets it again.
 */
package ui.midp;

import app.gfx.BufferedCanvas;
import app.gfx.Dialog;
import app.gfx.Node;
import app.gfx.ResourceSource;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class DisplayCanvas extends Canvas implements ResourceSource, Runnable {
	Hashtable players;
	String platform;
	MIDlet midlet;
	boolean needsFullRepaint;

	int lastX;
	int lastY;
	boolean nokia;

	BufferedCanvas game;

	int canvasWidth;
	int canvasHeight;
	boolean started;

	/**
	 * Reuses the cached Player for id unless it is missing or closed, in which case /id.wav is
	 * loaded and cached; any failure is swallowed.
	 */
	public final boolean playClip(String id, boolean throttled) {
		try {
			Player m = (Player) players.get(id);

			// if the first time we are loading or the previous one has been closed
			if (m == null || m.getState() == Player.CLOSED) {
				m = Manager.createPlayer(openStream("/" + id + ".wav"), "audio/x-wav");

				// keep it for later on the players table
				players.put(id, m);
			}

			// do not restart a sound that is already playing
			if (m.getState() != Player.STARTED)
				m.start();

			return true;
		} catch (Throwable e) {
			return true;
		}
	}


	public final InputStream openStream(String s) {
		return getClass().getResourceAsStream(s);
	}

	public final void paint(Graphics g) {
		if (game == null)
			return;

		int[] pixels = game.pixels;

		// On Nokia, or when padSmallRects is set, a pending resize only clears the clip (and not
		// on Nokia); otherwise the whole buffer is drawn, whatever the clip.
		if (nokia || BufferedCanvas.padSmallRects) { // UPDATE BUFFERED VERSION
			if (needsFullRepaint) {
				if (!nokia)
					g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());

				painted = true;
			} else {
				if (pixels != null)
					g.drawRGB(pixels, 0, game.width, 0, 0, game.width, game.height, false);

				painted = true;
			}
		} else { // UPDATE SELECTIVELY, just the part that needs to be updated
			if (platform.equals("j2me") || pixels == null)
				g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());

			if (pixels != null) {
				int startX = g.getClipX();
				int startY = g.getClipY();
				int w = g.getClipWidth();
				int h = g.getClipHeight();
				int scanlen = game.getWidth();

				int y = startY;
				int h2 = startY + h;
				// a narrow clip reaching the bottom draws its last row separately with a zero scan length
				boolean last = h2 == game.getHeight() && w < scanlen;

				if (last)
					h2--;

				// Draws the clip in bands of at most 32 rows; a 100-row clip at y 0 goes out as
				// 32, 32, 32 and 4 rows, each band starting at offset startX + y * scanlen.
				while (y < h2) {
					int h3 = h2 - y;

					if (h3 > 32)
						h3 = 32;

					g.drawRGB(pixels, startX + y * scanlen, scanlen, startX, y, w, h3, false);
					y += h3;
				}

				if (last)
					g.drawRGB(pixels, startX + y * scanlen, 0, startX, y, w, 1, false);
			}

			painted = true;
		}
	}

	/**
	 * Stores x in game.busy; hideNotify and pauseApp pass true, showNotify and startApp pass
	 * false, and a null game is ignored.
	 */
	final void setRunning(boolean x) {
		if (game != null)
			game.busy = x;
	}

	protected final void pointerDragged(int x, int y) {
		game.tileStride = x;
		game.tileOffset = y;

		// Drag deltas accumulate into the game origin; a press at x 10 followed by drags to 15 and
		// then 12 adds 5 and then -3.
		game.originX += x - lastX;
		game.originY += y - lastY;
		lastX = x;
		lastY = y;

	}

	/**
	 * Zeroes the origin, records the pointer as the drag reference and holds char 5, the char
	 * toGameKey gives for FIRE, until pointerReleased.
	 */
	protected final void pointerPressed(int x, int y) {
		game.originX = 0;
		game.originY = 0;

		lastX = x;
		lastY = y;

		game.tileStride = x;
		game.tileOffset = y;

		game.markChar('\5');
	}

	protected final void pointerReleased(int x, int y) {
		game.tileStride = 0;
		game.tileOffset = 0;


		game.unmarkChar('\5');

	}

	/**
	 * Reads record 1 into data and returns true only when the stored length equals data.length; a
	 * missing store throws RecordStoreException and yields false.
	 */
	public final boolean checkBytes(String name, byte[] data) {
		try {
			RecordStore r = RecordStore.openRecordStore(name, false);

			try {
				int l = r.getRecord(1, data, 0);

				return l == data.length;
			} finally {
				r.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			return false;
		}
	}

	public final boolean saveBytes(String name, byte[] data) {
		try {
			RecordStore r = RecordStore.openRecordStore(name, true);

			// The first save adds the record and later saves overwrite record 1, so the store
			// keeps a single record.
			try {
				if (r.getNumRecords() == 0)
					r.addRecord(data, 0, data.length);
				else
					r.setRecord(1, data, 0, data.length);
			} finally {
				r.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			return false;
		}

		return true;
	}

	boolean painted;

	/**
	 * r and b are the right and bottom edges, so the repaint covers r - x by b - y; while a resize
	 * is pending, the call only resizes the game and returns.
	 */
	public final void repaintArea(int x, int y, int r, int b) {
		if (needsFullRepaint) {
			if (canvasWidth != game.width || canvasHeight != game.height) {
				game.resize(canvasWidth, canvasHeight);
				return; // do not process more
			}

			needsFullRepaint = false;
		}

		if (r > 0 && y < canvasHeight && b > 0) {
			int w = r - x;
			int h = b - y;

			painted = false;

			repaint(x, y, w, h);

			// sleep until it is actually painted
			for (int i = 0; i < 100 && !painted	; i++) {
				sleep(10);
			}
		}


	}


	protected final void hideNotify() {
		setRunning(true);
	}

	protected final void showNotify() {
		startGameThread();
	}



	private final char toGameKey(int k) {
		// semantic keys are negative while native keycodes are positive
		if (k < 0) {
			// Negative codes are converted with getGameAction; if that throws or yields no action,
			// 6 is returned.
			try {
				k = getGameAction(k);
			} catch (Exception e) {}

			if (k <= 0)
				return 6;
		}

		// Game actions map to 1 to 5 (left, right, up, down, fire) and code 13 maps to 5; other
		// positive codes pass through, so '#' (35) stays 35.
		switch (k) {
			case Canvas.UP:
				k = 3;

				break;
			case Canvas.DOWN:
				k = 4;

				break;
			case Canvas.LEFT:
				k = 1;

				break;
			case Canvas.RIGHT:
				k = 2;

				break;
			case Canvas.FIRE:
			case 13:
				k = 5;

				break;
		}


		return (char)k;
	}

	protected final void keyPressed(int k) {
		k = this.toGameKey(k);

		if (k != 0)
			game.markChar((char)k);
	}

	protected final void keyReleased(int k) {
		game.unmarkChar(toGameKey(k));
	}

	public final void sleep(int delay) {
		if (delay > 0)
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {}

		// it was resized: resize the game
		if (needsFullRepaint)
			game.resize(canvasWidth, canvasHeight);
	}

	public final void exit() {
		stopGame();

		midlet.notifyDestroyed();
	}

	/**
	 * Lower 16 bits of the truncated clock, in decimal: millis ending in hex 2345 give "9029".
	 */
	public final String getName() {
		return Integer.toString(getVersion() & 0xFFFF);
	}


	public final boolean decodeInto(byte[] data, int pos, int size, int w, int h,	int[] pixels, int offset) {
		Image image;

		try {
			image = Image.createImage(data, pos, size);

			image.getRGB(pixels, offset, w, 0, 0, w, h);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	public final void setName(String url) {
		try {
			midlet.platformRequest(url);
		} catch (Throwable e) {
		}
	}

	protected final void sizeChanged(int w, int h) {
		if (w != canvasWidth || h != canvasHeight) {
			canvasWidth = w;
			canvasHeight = h;
			needsFullRepaint = true;
		}
	}

	public final int getVersion() {
		return (int) System.currentTimeMillis();
	}

	public final void flush() {
		// if a full repaint is required
		if (needsFullRepaint) {
			// and we arrived with the good size
			if (canvasWidth == game.width && canvasHeight == game.height)
				// now do not need to repaint anymore
				needsFullRepaint = false;
			else {
				// resize to the new width and height
				game.resize(canvasWidth, canvasHeight);
				return;
			}
		}

		// On Nokia canvases at least 240 wide, one repaint covers the union of all dirty
		// rectangles, which are stored as x0, y0, x1, y1 quads with dirtyCount counting ints;
		// (0,0,10,10) and (20,5,30,40) give repaint(0, 0, 30, 40).
		if (nokia && canvasWidth >= 240) {
			// repaint the bounding box of all dirty rectangles at once
			int[] dirtyRects = game.dirtyRects;
			int dirtyCount = game.dirtyCount;

			int x0 = dirtyRects[0];
			int y0 = dirtyRects[1];

			int x1 = dirtyRects[2];
			int y1 = dirtyRects[3];

			for (int i = 4; i < dirtyCount; i += 4) {
				int x = dirtyRects[i + 0];

				if (x < x0)
					x0 = x;

				int y = dirtyRects[i + 1];

				if (y < y0)
					y0 = y;

				x = dirtyRects[i + 2];

				if (x > x1)
					x1 = x;

				y = dirtyRects[i + 3];

				if (y > y1)
					y1 = y;
			}

			painted = false;
			repaint(x0, y0, x1 - x0, y1 - y0);
		} else {
			painted = false;
			int[] dirtyRects = game.dirtyRects;

			for (int i = 0, len = game.dirtyCount; i < len; i += 4) {
				int x0 = dirtyRects[i + 0];
				int y0 = dirtyRects[i + 1];

				repaint(x0, y0, dirtyRects[i + 2] - x0, dirtyRects[i + 3] - y0);
			}

		}


		// wait until the painting has finished
		for (int i = 0;	i < 100 && !painted	; i++) {
			sleep(10);
		}


	}


	private final void startGameThread() {
		setRunning(false);

		if (!started) {
			started = true;
			Thread thread = new Thread(this);
			thread.start();
		}
	}

	/**
	 * Attaches the game to this canvas on the first run, then runs onUpdate; once that returns,
	 * disposed and started are cleared and players are closed and dropped, so showNotify can start a new
	 * thread.
	 */
	public final void run() {
		if (game.target == null) {
			game.setTarget(this);
			game.resize(canvasWidth, canvasHeight);
		}

		game.onUpdate();

		game.disposed = false;
		started = false;

		for (Enumeration e = players.elements(); e.hasMoreElements();)
			((Player) e.nextElement()).close();
		players.clear();
	}

	/**
	 * Acts only while the thread runs: it sets disposed and clears busy.
	 */
	final void stopGame() {
		if (started) {
			game.disposed = true;
			game.busy = false;
		}
	}

	DisplayCanvas(Vmidlet midlet, String c) {
		needsFullRepaint = true;

		players = new Hashtable();
		platform = System.getProperty("microedition.platform");

		if (platform == null)
			platform = "";

		// An empty or generic j2me platform name is replaced by device.model when that is present,
		// so the Nokia and Sony Ericsson prefix checks below can match.
		if (platform.equals("") || platform.equals("j2me")) {
			String hw = System.getProperty("device.model");

			if (hw != null)
				platform = hw;
		}

		nokia = platform.startsWith("Nokia");

		this.midlet = midlet;

		if (!platform.startsWith("SonyEricssonP9"))
			setFullScreenMode(true);

		canvasWidth = getWidth();
		canvasHeight = getHeight();

		// Instantiates the game by class name; padSmallRects is static, so it applies to every
		// BufferedCanvas.
		game = (BufferedCanvas) Node.instantiate(c);

		BufferedCanvas.padSmallRects = platform.startsWith("SonyEric");

		if (hasPointerEvents())
			Dialog.prefixEnabled = true;
	}

}
