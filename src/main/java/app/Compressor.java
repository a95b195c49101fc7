/*
 * A pooled falling body. While gravity is nonzero, each isAwake call spawns a Smoke at its
 * position into sink, and the camera tracks that Smoke. limitStep and pairLimit stop the fall on
 * the ground or on another body by zeroing gravity and velocity. Once stopped, isAwake turns
 * elapsed time into frame steps until frame 29, then detaches and pushes itself onto the static
 * free list that obtain pops from.
 */
package app;

import app.gfx.Body;
import app.gfx.Node;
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
		int groundY = level.sampleHeight(posX, posZ);

		if (posY < groundY) {
			flushed = true;
			posY = groundY;
			setVelocity(0, 0, 0);

			gravity = 0;
			setScale(4096);
			playSoundThrottled("miss", 100);
		}

		return stepTime;

	}

	public final int pairLimit(Body body, int stepTime) {
		if (gravity != 0) {
			// The reciprocal body.pairLimit call runs after this body's gravity is already zero.
			if (target != body && body != this)

				if (posY < body.posY + body.margin) {
					posX = lastPosition.x;
					posY = lastPosition.y;
					posZ = lastPosition.z;
					setVelocity (0,0,0);
					gravity = 0;
					setScale(4096);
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
					if (flushed && frameIndex == 20 && sink.isVisible(this)) {
						if (level.map.valueAt(posX, posZ) != wallCell) {
							sink.flush();
							setFrame(frameIndex + 1);
							level.mark(posX, posY, posZ, 65532);
							sink.flush();
							level.dirty = false;
						}
					}

					setFrame(frameIndex + 1);
				}
			}
		} else {
			Smoke puff = Smoke.obtain();
			puff.reset(posX, posY, posZ, sprites, scaleY);
			sink.addChild(puff);
			sink.camera.addBody(puff);
		}

		return true;
	}



	Compressor () {
		margin = 2730;
	}

}
