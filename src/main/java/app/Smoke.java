package app;

import app.gfx.Body;
import app.gfx.Matrix;
import app.gfx.SpriteBank;

/**
 * Short-lived sprite body that goes back to a free-list once its lifetime runs out.
 */
public class Smoke extends Body
{
    // Class-level free-list: shared across all Smoke instances
    static Smoke pool;
    Smoke nextFree;

    /**
     * Fetch a pooled Smoke, or create one if none are available.
     */
    final static Smoke obtain()
    {
        Smoke b;
        if ((b = pool) != null)
        {
            pool = b.nextFree;
            return b;
        }
        else
            return new Smoke();
    }


    /**
     * Re-initialise this puff for reuse after taking it from the pool.
     * x, y, z - position
     * sprites - sprite bank
     * size    - size passed to setSize
     */
    final void reset(int x, int y, int z, SpriteBank sprites, int size)
    {
        // Lifetime countdown
        alpha = 28672;
        this.gravity = 0;
        this.moveTo(x, y, z);
        // Set sprite bank and frame 17
        this.setSprite(sprites, 17);
        this.setScale(size);
    }

    /**
     * Main tick: count the lifetime down and despawn once it has run out.
     * Returns false when the puff has been removed.
     */
    public final boolean isAwake(int timeStep)
    {
        alpha -= (timeStep << 1);
        if (alpha < 4096) // lifetime expired — despawn
        {
            this.detach();
            // push this instance back onto the pool free-list
            this.nextFree = pool;
            pool = this;
            return false;
        }
        return true;
    }


    Smoke()
    {
        // Allocate the matrix used to transform the puff's model
        this.matrix = new Matrix();
    }
}
