/*
 * A pooled falling body. While gravity is nonzero, each isAwake call spawns a Smoke at its
 * position into scene, and the camera tracks that Smoke. limitStep and pairLimit stop the fall on
 * the ground or on another body by zeroing gravity and velocity. Once stopped, isAwake turns
 * elapsed time into frame steps until frame 29, then detaches and pushes itself onto the static
 * free list that obtain pops from.
 */
package app;

import app.gfx.Body;
import app.gfx.Node;
import app.gfx.SceneRenderer;

public class Shell extends Body {
	Node shooter;

	// time accumulated towards the next frame step
	int pending;
	static Shell pool;
	Shell nextFree;

	boolean landed;

	SceneRenderer scene;


	public final int limitStep(int stepTime) {
		int groundY = level.sampleHeight(posX, posZ);

		if (posY < groundY) {
			landed = true;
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
			if (shooter != body && body != this)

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
	 * Pops pool or allocates, then resets only pending, gravity, landed and maxScaleFactor; scene
	 * and shooter keep their previous values.
	 */
	static final Shell obtain() {
		Shell shell = pool;

		if (shell == null)
			shell = new Shell();
		else
			pool = shell.nextFree;

		shell.pending = 0;
		shell.gravity = -359834;
		shell.landed = false;
		shell.maxScaleFactor = 32768;

		return shell;
	}

	public final boolean isAwake(int stepTime) {
		if (gravity == 0) {
			pending += stepTime;

			while (pending > 0) {
				// Each step costs 2048 units; pending 5000
				// advances three frames and carries -1144 into the next call.
				pending -= 2048;

				if (frameIndex == 29) {
					// finished: detach and return to the pool
					detach();
					nextFree = pool;
					pool = this;
					return false;
				} else {
					if (landed && frameIndex == 20 && scene.isVisible(this)) {
						if (level.map.valueAt(posX, posZ) != wallCell) {
							scene.flush();
							setFrame(frameIndex + 1);
							level.mark(posX, posY, posZ, 65532);
							scene.flush();
							level.dirty = false;
						}
					}

					setFrame(frameIndex + 1);
				}
			}
		} else {
			Smoke puff = Smoke.obtain();
			puff.reset(posX, posY, posZ, sprites, scaleY);
			scene.addChild(puff);
			scene.camera.addBody(puff);
		}

		return true;
	}



	Shell () {
		margin = 2730;
	}

}
