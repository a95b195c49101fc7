package app;

import app.gfx.Body;
import app.gfx.Matrix;

/**
 * Short-lived animated sprite (e.g. a muzzle flash) that removes itself after its last frame.
 */
public class Particle extends Body
{
    int accumulator;

    Particle()
    {
        this.gravity = 0;
        this.setScale(1024);
        // Allocate the matrix used to transform this particle's sprite
        this.matrix = new Matrix();
    }


    // pool plumbing: free-list
    static Particle pool;
    Particle nextFree;

    // Pops the free-list head, or creates a new particle when the list is empty
    static final Particle obtain()
    {
        Particle p = pool;
        if (p == null)
            return new Particle();
        pool = p.nextFree;
        p.accumulator = 0;
        return p;
    }
        
    
    public final boolean isAwake(int timeStep)
    {
        // Accumulate elapsed time
        this.accumulator += timeStep;
        // Process animation ticks while there is enough time
        while (this.accumulator > 0)
        {
            // Each frame consumes 2048 time units
            this.accumulator -= 2048;
            // Animation complete at frame 29
            if (this.frameIndex == 29)
            {
                this.detach();
                // push back to pool free-list
                this.nextFree = pool;
                pool = this;
                return false;
            }
            // Advance to the next sprite frame
            this.setSprite(this.sprites, this.frameIndex + 1);
        }
        return true;
    }
}
