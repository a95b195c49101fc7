/*
 * MIDlet entry point that builds a DisplayCanvas around app.App and forwards lifecycle calls:
 * start clears busy and shows the canvas, pause sets busy, and destroy stops the game.
 */
package ui.midp;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Vmidlet extends MIDlet {

	DisplayCanvas canvas;

	public Vmidlet() {
		canvas = new DisplayCanvas(this, "app.App");
	}

	protected final void pauseApp() {
		canvas.setRunning(true);
	}

	protected final void destroyApp(boolean x) {
		canvas.stopGame();
	}

	protected final void startApp()  {
		canvas.setRunning(false);
		// on a resume the canvas is current already; setting it again would hide it after showing it
		if (Display.getDisplay(this).getCurrent() != canvas)
			Display.getDisplay(this).setCurrent(canvas);
	}


}
