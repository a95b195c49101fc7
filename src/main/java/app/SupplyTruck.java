package app;

import app.gfx.Body;

/**
 * The supply truck: drives between spots around the player's tank, stops once that tank
 * touches it, and has its own respawn rules.
 */
public class SupplyTruck extends Tank
{
    boolean reached; // true once the truck has tipped over while touching the target
    int suppliesLeft; // -1 until reached


    public final int pairLimit(Body other, int step)
    {
        if (other == this.target)
        {
            // Tilt while in contact with the target
            if (this.pitch < 8192)
                this.pitch += step;
            if (this.suppliesLeft == -1 && !this.reached && this.pitch > 1820)
            {
                this.reached = true;
                this.suppliesLeft = 5;
                this.playSound("stinger");
            }
        }
        return super.pairLimit(other, step);
    }


    public final boolean isAwake(int timeStep)
    {
        this.timer += timeStep;
        // Waiting to respawn
        if (this.stage == -1)
        {
            this.posX = Integer.MAX_VALUE;
            this.posY = Integer.MAX_VALUE;
            this.posZ = Integer.MAX_VALUE;
            if (this.timer < 327680 || this.suppliesLeft > 0)
                return true;
            this.timer = 0;
            this.respawn(); // reposition at a new cover spot near the target
            // Conditions under which the truck stays away for another round
            if (this.posX >= 0 && this.posX < 16777216 && this.posZ >= 0 && this.posZ < 16777216
                    && (lives <= 2 && this.target.ammo != 0
                    || this.target.ammo > 15 && this.target.reloadTimer > 327680 && this.target.stage < 40))
            {
                this.stage = -1;
                this.posX = Integer.MAX_VALUE;
                this.posY = Integer.MAX_VALUE;
                this.posZ = Integer.MAX_VALUE;
                return true;
            }
            this.world.addChild(this);
        }
        // Hit or fallen off the map
        if(this.stage > 0 || this.posY < -109220)
        {
            if (this.stage != 0 && this.suppliesLeft == -1)
            {
                this.playSound("stinger");
                if (lives > 0)
                    lives--;
            }
            this.detach();
            this.stage = -1;
            return lives != 0;
        }
        // Reached the cover spot: pick another one
        if (this.approxDistance(this.targetX - this.posX, this.targetZ - this.posZ) < 109220)
        {
            this.timer = 0;
            this.findCoverSpot(16380);
        }

        // Angle to the cover spot relative to the hull
        int angleDiff = this.atan2(this.targetX - this.posX, this.posZ - this.targetZ) - this.yaw;
        if (angleDiff > 16384)
            angleDiff -= 32768;
        else if (angleDiff < -16384)
            angleDiff += 32768;

        // Once reached, stay put
        if (this.reached)
            this.turretSpeed = 0;
        else
        {
            // Drive at a fixed speed
            this.turretSpeed = 174752;
            // Turn slowly toward the cover spot
            if (angleDiff < -273)
                this.rotatePart(this, -timeStep >> 4);
            else if (angleDiff > 273)
                this.rotatePart(this, timeStep >> 4);

            // Back off when the way ahead is blocked
            if (this.isBlocked(this.yaw))
            {
                this.turretSpeed = -10922;
                if (angleDiff > -910 && angleDiff < 910)
                    this.findCoverSpot(16380);
            }
            else if ((this.roll < -910 || this.roll > 910 || this.pitch < -910 || this.pitch > 910)
                    && angleDiff > -910 && angleDiff < 910)
            {
                // Tilted too far: pick another spot
                this.findCoverSpot(16380);
            }
        }

        // Periodic check
        if (this.timer > 327680)
        {
            this.timer = 0;
            Tank goal = this.target;
            int dist = this.approxDistance(goal.posX - this.posX, this.posZ - goal.posZ);
            boolean visible = this.world.isVisible(this);

            // Far from the target and off screen: vanish
            if (dist > 2184400 && !visible)
            {
                this.detach();
                this.stage = -1;
                this.posX = Integer.MAX_VALUE;
                this.posY = Integer.MAX_VALUE;
                this.posZ = Integer.MAX_VALUE;
                return lives > 0;
            }
        }

        // Heading as X/Z components
        int headingX = sin(this.yaw);
        int headingZ = cos(this.yaw);
        // If the tank is on the ground
        if (this.groundContacts > 0)
        {
            // Scale the speed by the slope
            int speedscale = mulFixed(this.turretSpeed, 32768 + sin(this.roll));
            this.velocity.setComponents(mulFixed(headingX, speedscale), this.velocity.y, this.mulFixed(-headingZ, speedscale));
        }
        return true;
    }

    final void respawn()
    {
        this.stage = 0;
        this.maxStage = 1;
        this.reached = false;
        this.suppliesLeft = -1;
        this.findCoverSpot(16380);
        this.posX = this.targetX;
        this.posZ = this.targetZ;
        this.posY = this.level.sampleHeight(this.posX, this.posZ);
        this.timer = 0;
        this.findCoverSpot(16380);
    }

}
