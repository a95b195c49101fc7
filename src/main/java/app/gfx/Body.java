package app.gfx;

/**
 * A physics-simulated object: position, velocity, acceleration, drag and gravity.
 * Bodies are kept in a World's linked list.
 */
public class Body extends Node {
    /** Per-step acceleration: drag + gravity. */
    public Vec3 accel = new Vec3();
    Vec3 prevPos = new Vec3();
    public Vec3 outputPos = new Vec3();
    Vec3 lastDelta = new Vec3();
    /** Temp used by applyForces (copy of velocity, negated). */
    Vec3 scratch = new Vec3();
    /** Gravitational acceleration along Y, in fixed point; zero keeps the body out of collision checks. */
    public int gravity = -359834;
    public static Landscape level;
    /** Next body in the world's list. */
    public Body next;
    public int groundContacts;
    /** Position during the current sub-step. */
    public Vec3 position = new Vec3();
    /** Position saved at the start of the sub-step. */
    public Vec3 lastPosition = new Vec3();
    Settings collider;
    Settings shape = new Settings();
    /** Padding added around the swept bounding box. */
    public int margin;
    /** Length of the velocity, set by applyForces. */
    public int speed;
    public Vec3 temp;
    public Vec3 workB;
    public Vec3 velocity;
    public Vec3 savedVel; // velocity saved at the start of the sub-step
    /** Swept bounding box in the XZ plane, set by integrate. */
    int minX;
    int minY;
    int maxX;
    int maxY;

    public Body() {
        collider = new Settings();
        temp = new Vec3();
        workB = new Vec3();
        velocity = new Vec3();
        savedVel = new Vec3();
    }

    /**
     * Compute acceleration (drag + gravity) into accel.
     * Updates this.speed.
     */
    public final void applyForces() {
        speed = velocity.length();
        if (speed != 0) {
            scratch.copyFrom(velocity);
            scratch.negate(); // drag pushes against velocity
            int force = (int) ((((long) speed * speed) * 4L) >> 30);
            if (force != 0) scratch.multiplyBy(force); // scale by speed squared
            else {
                scratch.setComponents(0, 0, 0); // or zero it if too small to bother
                velocity.setComponents(0, 0, 0);
            }
            scratch.addComponents(0, gravity, 0); // add gravity
        } else {
            // stationary bodies still receive gravity
            scratch.setComponents(0, gravity, 0);
        }
        accel.copyFrom(scratch);
    }

    public int limitStep(int currentStep) {
        // Hook: the base body does not shorten the step.
        return currentStep;
    }

    public int pairLimit(Body a, int currentStep) {
        // Hook: the base body does not shorten the step for a pair.
        return currentStep;
    }

    public void endStep() {
        // Hook: nothing to do at the end of a step.
    }

    public boolean isAwake(int budget) {
        return this.matrix != null;
    }

    /** Set the velocity. */
    public final void setVelocity(int velX, int velY, int velZ) {
        velocity.setComponents(velX, velY, velZ);
    }

    /** Roll back to the state saved at the start of the current sub-step. */
    final void restoreState() {
        position.copyFrom(lastPosition);
        moveTo(position.x, position.y, position.z); // update the entity position
        velocity.copyFrom(savedVel);
    }

    /** Capture the current state so it can be rolled back after a failed sub-step. */
    final void saveState() {
        position.setComponents(posX, posY, posZ);
        lastPosition.copyFrom(position);
        savedVel.copyFrom(velocity);
    }

    /** Advance the body's position and velocity by dt (fixed point). */
    final void integrate(int dt) {
        velocity.addScaled(accel, dt);   // integrate acceleration into velocity
        position.addScaled(velocity, dt);  // integrate velocity into position
        moveTo(position.x, position.y, position.z); // store world position
        // update the bounding box to cover both start and end positions
        int bx0 = posX, bz0 = posZ, bx1 = lastPosition.x, bz1 = lastPosition.z;
        if (bx0 > bx1) {
            int t = bx0;
            bx0 = bx1;
            bx1 = t;
        }
        if (bz0 > bz1) {
            int t = bz0;
            bz0 = bz1;
            bz1 = t;
        }
        int margin = this.margin; // pad the box by margin
        this.minX = bx0 - margin;
        this.maxX = bx1 + margin;
        this.minY = bz0 - margin;
        this.maxY = bz1 + margin;
    }

}
