package app.gfx;

/**
 * The simulation world: owns the list of physics Bodies and runs them forward
 * using variable-size steps with a position rollback.
 */
public class World extends FixedMath {
    public Body bodies;

    /** Add a body to the world's linked list. */
    public final void addBody(Body body) {
        body.next = bodies;
        bodies = body;
    }

    /** Remove every body except the given one. */
    public final void removeAllExcept(Body keep) {
        Body body = bodies;
        while (body != null) {
            if (body != keep) body.detach();
            body = body.next;
        }
        bodies = null;
    }

    /**
     * Advance the simulation by the given number of milliseconds.
     * Uses a variable-size physics step (up to 16 ms) and rolls back to a shorter
     * step when a body or pair of bodies asks for one.
     */
    public final void simulate(int milliseconds) {
        if (milliseconds <= 0 || milliseconds > 200) milliseconds = 200; // clamp to 200 ms
        int remaining = milliseconds << 5;  // ms → internal units (×32)
        int iterations = 0;
        Body survivor = null;
        Body current = bodies;
        while (current != null) {
            if (current.isAwake(remaining)) {
                // awake bodies get their acceleration updated
                current.applyForces();
                survivor = current;
            } else if (survivor == null) {
                // otherwise drop it from the world
                bodies = current.next;
            } else survivor.next = current.next;
            current = current.next;
        }
        while (remaining > 0) { // consume the budget with successively smaller steps
            int timeStep = remaining;
            if (timeStep > 512) timeStep = 512; // at most 16 ms per step
            for (Body body = bodies; body != null; body = body.next) body.saveState();
            while (true) {
                for (Body body = bodies; body != null; body = body.next) body.integrate(timeStep);
                int safeStep = timeStep;
                for (Body a = bodies; a != null; a = a.next) {
                    if (a.gravity != 0) { // bodies without gravity are skipped
                        int aMinX = a.minX, aMinY = a.minY, aMaxX = a.maxX, aMaxY = a.maxY;
                        int flags = (a.velocity.x != 0 || a.velocity.z != 0) ? 1 : 0; // moving bit
                        for (Body b = a.next; b != null; b = b.next) {
                            if (b.gravity == 0) continue;
                            if (flags == 0 && b.velocity.x == 0 && b.velocity.z == 0) continue; // two static = no collision
                            int top = (b.minY > aMinY) ? b.minY : aMinY; // overlap in XZ?
                            int bottom = (b.maxY < aMaxY) ? b.maxY : aMaxY;
                            if (top >= bottom) continue;
                            int left = b.minX;
                            if (left < aMinX) left = aMinX;
                            int right = b.maxX;
                            if (right > aMaxX) right = aMaxX;
                            if (left >= right) continue;
                            int limit = a.pairLimit(b, timeStep); // limit from the pair
                            if (limit < safeStep) safeStep = limit;
                        }
                        int staticLimit = a.limitStep(timeStep); // limit from the body alone
                        if (staticLimit < safeStep) safeStep = staticLimit;
                    }
                }
                if (safeStep == 0) safeStep = 1; // always take at least a single unit of time
                if (safeStep < timeStep) {
                    // shorter is safe; roll back and redo
                    for (Body body = bodies; body != null; body = body.next) body.restoreState();
                    if (++iterations > 1000) {
                        remaining = 0;
                        break;
                    }
                    timeStep = safeStep;
                } else {
                    remaining -= timeStep;
                    break;
                }
            }
        }
        for (Body body = bodies; body != null; body = body.next) body.endStep();
    }
}
