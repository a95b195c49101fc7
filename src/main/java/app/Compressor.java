/*
 * A pooled falling body. While gravity is nonzero, each isAwake call spawns a Shell at its
 * position into sink, and the camera tracks that Shell. limitStep and pairLimit stop the fall on
 * the ground or on another body by zeroing gravity and velocity. Once stopped, isAwake turns
 * elapsed time into frame steps until frame 29, then detaches and pushes itself onto the static
 * free list that obtain pops from.
 */
package app;

import app.gfx.Body;
import gfx.Node;
import app.gfx.SceneRenderer;

public class Compressor extends Body {
	Node target;

	// time accumulated towards the next frame step
	int pending;
	static Compressor pool;
	Compressor nextFree;

	boolean flushed;

	SceneRenderer sink;


	public final int limitStep(int stepTime) {
		int groundY = world.groundHeight(pivotX, pivotZ);

		if (pivotY < groundY) {
			flushed = true;
			pivotY = groundY;
			setVelocity(0, 0, 0);

			gravity = 0;
			setScaleY(4096);
			sendEvent("miss", 100);
		}

		return stepTime;

	}

	public final int pairLimit(Body body, int stepTime) {
		if (gravity != 0) {
			// The reciprocal body.pairLimit call runs after this body's gravity is already zero.
			if (target != body && body != this)

				if (pivotY < body.pivotY + body.margin) {
					pivotX = contact.x;
					pivotY = contact.y;
					pivotZ = contact.z;
					setVelocity (0,0,0);
					gravity = 0;
					setScaleY(4096);
					body.pairLimit(this, stepTime);
				}
		}

		return stepTime;
	}


	/**
	 * Pops pool or allocates, then resets only pending, gravity, flushed and maxScaleFactor; sink
	 * and target keep their previous values.
	 */
	static final Compressor obtain() {
		Compressor shell = pool;

		if (shell == null)
			shell = new Compressor();
		else
			pool = shell.nextFree;

		shell.pending = 0;
		shell.gravity = -359834;
		shell.flushed = false;
		shell.maxScaleFactor = 32768;

		return shell;
	}

	public final boolean isAwake(int stepTime) {
		if (gravity == 0) {
			pending += stepTime;

			while (pending > 0) {
				// Each step costs 2048 units (1000*2048/1000 in integer math); pending 5000
				// advances three frames and carries -1144 into the next call.
				pending -= 1000 * 2048/1000;

				if (frameIndex == 29) {
					// finished: detach and return to the pool
					detach();
					nextFree = pool;
					pool = this;
					return false;
				} else {
					if (flushed && frameIndex == 20 && sink.contains(this)) {
						if (world.map.tileAt(pivotX, pivotZ) != tile) {
							sink.refresh();
							setFrame(frameIndex + 1);
							world.mark(pivotX, pivotY, pivotZ, 65532);
							sink.refresh();
							world.changed = false;
						}
					}

					setFrame(frameIndex + 1);
				}
			}
		} else {
			Shell shell = Shell.obtain();
			shell.reset(pivotX, pivotY, pivotZ, sheet, scaleY);
			sink.add(shell);
			sink.camera.track(shell);
		}

		return true;
	}



	Compressor () {
		margin = 2730;
	}

}
