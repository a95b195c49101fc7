package app;

import app.gfx.Body;
import app.gfx.Node;
import app.gfx.LightMap;
import app.gfx.Matrix;
import app.gfx.Model;
import app.gfx.SceneRenderer;
import app.gfx.SpriteBank;
import app.gfx.Vec3;

/**
 * Base class for the player's tank and the enemy tanks.
 * Manages movement, AI targeting, collision response, firing
 * and assembly of the 3D model parts.
 */
public class Tank extends Body
{
    Node turret; // turret entity (rotated around Y axis)
    boolean hasTurret; // controls the turret instead of the hull
    boolean stalled; // set when braking stopped the tank; blocks reversing until the key is released
    int stage; // hits taken; -1 while waiting to respawn
    int maxStage; // hit threshold before the tank is destroyed
    static int aimLimit; // map edge that cover spots may lie beyond
    static int lives; // respawns left, shared by all enemy tanks
    Tank target; // tank to attack; null for the player's tank
    int engageRange; // maximum range the tank will fire from (set when finding cover)
    int reloadTimer; // decreases while driving, never below zero
    int targetX; // X position of the current cover spot
    int targetZ; // Z position of the current cover spot
    int aimTimer; // cleared while a scripted control mode is active
    Node gun; // gun barrel entity (rotated on Z axis for elevation)
    int barrelOffset; // Z distance of the muzzle along the barrel
    int recoilOffset; // Z offset of the gun pivot (0 = pivot at origin)
    int hullOffset; // Y height of the muzzle above the hull origin
    char aiMode; // scripted control mode; '\0' for keyboard control
    boolean retreating; // simplified keyboard controls
    boolean collided; // set when a collision pushed the tank
    int turretAngle; // accumulates the distance driven
    int ammo; // shells left for scripted firing
    int timer; // general-purpose timer advanced each tick
    int turretSpeed; // drive speed (negative when reversing)
    SceneRenderer world; // back-reference to the owning SceneRenderer
	
	private final Node loadPart(String model, int scale)
	{
		Node part = new Node();
        Model partModel = Model.findModel(model);
		part.model = partModel;
		if (!partModel.dirty) {
			partModel.expandBounds(scale);
		}
		part.posX = partModel.boxMinY;
		part.posY = partModel.boxMaxX;
		part.posZ = partModel.boxMaxY;
		addChild(part);
		return part;
	}

    final boolean isInView()
    {
        if (this.target == null)
            return true;
        // Outside the map bounds
        if (this.posX < 0 || this.posX >= 16777216 || this.posZ < 0 || this.posZ >= 16777216)
            return false;

        Node part = this.turret;
        if (part == null)
            part = this.firstChild;
        // Only when the part is on screen
        if (this.world.isVisible(part))
        {
            // Centre pixel of the part's screen rectangle
            int screenX = (part.boundLeft + part.boundRight) >> 1;
            int pixelIndex = ((part.boundTop + part.boundBottom) >> 1) * this.world.width + screenX;
            // Guard against out-of-range array index
            if (pixelIndex < 0 || pixelIndex >= this.world.pixels.length)
                return false;
            int pixelDepth = ((this.world.pixels[pixelIndex] >> 24) & 255) << 15;
            // Compare the part's depth with the depth stored at that pixel
            if (part.zOrder - pixelDepth < 65532)
                return true;
        }
        return false;
    }

    public int pairLimit(Body other, int step)
    {
        // Bodies with this margin count as hits
        if (other.margin == 2730)
        {
            // Turn the tank slightly in a random direction
            if (this.nextRandom() < 0x4000)
                this.yaw += 182;
            else
                this.yaw -= 182;
            // Hits from the player's side, or any hit on the player's tank, are counted
            if (other.code == 1 || this.target == null)
                this.stage++;
            if (this.stage >= this.maxStage)
            {
                other.maxScaleFactor = Integer.MAX_VALUE;
                other.scaleY += other.scaleY >> 1;
            }
            this.playSound("hit"); // play hit sound
            return step;
        }
        int dy = this.posY - other.posY;
        if (dy >= -this.margin && dy <= this.margin)
        {
            // Relative velocity of the two bodies
            Vec3 push = this.temp;
            push.copyFrom(this.velocity);
            push.subtract(other.velocity);
            this.accel.setComponents(this.posX - other.posX, dy >> 2, this.posZ - other.posZ);
            // Normalise so we can project velocity onto the separation axis
            this.accel.normalize();
            int closingSpeed = push.dot(this.accel);
            if (closingSpeed < 0) // objects are moving toward each other
            {
                // Impulse magnitude from the closing speed
                int impulse = -this.mulFixed(0x10000, closingSpeed) >> 1;
                // Impulse along contact normal
                push.copyFrom(this.accel);
                push.multiplyBy(impulse);
                // Equal and opposite impulse on each object
                this.velocity.add(push);
                other.velocity.subtract(push);
                this.collided = true;
                // Play collision sound if involving target or the player's tank
                if (other == this.target || this.target == null)
                {
                    this.playSoundThrottled("collide", 1000);
                }
            }
        }
        return step;
    }


    private final void fire()
    {
        SceneRenderer scene = this.world;
        Shell shell = Shell.obtain();
        shell.shooter = this;
        shell.scene = scene;
        // Tag the projectile: 1 = fired by the player's tank
        if (this.target == null)
            shell.code = 1;
        else
            shell.code = 0;

        // Particle for the muzzle-flash effect
        Particle flash = Particle.obtain();
        int frame = 17; // sprite frame for the projectile

        // Barrel direction in world space
        Vec3 dir = scene.outVector;
        dir.setComponents(0, 0, this.barrelOffset);
        Matrix mat = scene.matrix;
        mat.set(this.gun); // load gun transform
        mat.multiply(this); // concatenate with hull transform
        mat.transformDirectionInPlace(dir);
        int dirX = dir.x;
        int dirY = dir.y;
        int dirZ = dir.z;

        // Muzzle height above the hull, rotated by the hull transform
        mat.set(this);
        setMuzzleHeight(dir);
        mat.transformDirectionInPlace(dir);
        // Place the flash at the muzzle
        flash.moveTo(this.posX + dir.x + dirX, this.posY + dir.y + dirY, this.posZ + dir.z + dirZ);

        shell.setScale(512);
        shell.setVelocity(dirX * 20, dirY * 20, dirZ * 20);
        shell.moveTo(flash.getPivotX(), flash.getPivotY(), flash.getPivotZ());
        shell.setSprite(this.sprites, frame);
        scene.camera.addBody(shell);
        shell.matrix = new Matrix();
        scene.addChild(shell);
        // Register the flash particle
        flash.setSprite(this.sprites, 17);
        scene.addChild(flash);
        scene.camera.addBody(flash);
    }

    private final void setMuzzleHeight(Vec3 dir)
    {
        dir.setComponents(0, this.hullOffset, 0);
    }

    final void setup(SceneRenderer renderer, SpriteBank spriteBank, String name, int radius, int x, int z, int barrelDz, int bulletY, int recoilDz, int maxStage)
    {
        this.world = renderer;
        this.sprites = spriteBank;
        this.barrelOffset = barrelDz;
        this.recoilOffset = recoilDz;
        this.hullOffset = bulletY;
        this.collided = false;
        if (name.equals("truck"))
        {
            this.loadPart("atruck", radius);
        }        
        else if (name.equals("t34"))
        {
            this.turret = this.loadPart("Turret2", radius);
            this.gun = this.loadPart("Gun2", radius);
            loadPart("T34_Tank", radius); // hull
            loadPart("TRACK2", radius); // tracks
        }
        else if (name.equals("tiger"))
        {
            this.turret = this.loadPart("Turret", radius);
            this.gun = this.loadPart("gun_ti", radius);
            loadPart("Tiger_Tank", radius);
        }
		else if (name.equals("Sherman"))
		{
			this.turret = this.loadPart("turret_sh", radius);
            this.gun = this.loadPart("gun_sh", radius);
			loadPart("body_sh", radius);
			loadPart("tracks_sh", radius);
		}
        this.gravity = -359834;
        this.margin = 109220;
        this.maxStage = maxStage;
        if (maxStage == 50)
            this.stage = 40;
        this.posX = x;
        this.posY = 0;
        this.posZ = z;
    }


    /**
     * Checks whether the ground a short distance ahead in the given direction blocks the way.
     */
    final boolean isBlocked(int heading)
    {
        LightMap light = this.level.map;
        // Sample position 7 units ahead in that direction
        int x = this.posX + (7 * sin(heading));
        int z = this.posZ - (7 * cos(heading));
        // A wall cell blocks the way
        if (light.valueAt(x, z) == this.wallCell)
            return true;
        else if (isInView())
        {
            if (this.roll < -1820)
                return true;
            // Ground ahead rises too steeply
            if (light.sampleNearest(x, z) - light.sampleNearest(this.posX, this.posZ) > 109220)
                return true;
        }
        return false;
    }


    public final void endStep()
    {
        LightMap light = this.level.map;
        // Rebuild the tank's world matrix from its rotation angles and current position
        // Order: identity -> pitch -> roll -> yaw -> translate to world pos
        Matrix g = this;
        g.setIdentity();
        g.rotateX(this.pitch);
        g.rotateZ(this.roll);
        g.rotateY(this.yaw);
        g.translate(this.posX, this.posY, this.posZ);
        // First corner of the hull in world space
        int halfWidth = 60071;
        int halfLength = 87376;
        Vec3 corner = this.temp;
        corner.setComponents(-halfWidth, 0, -halfLength);
        g.transformPointInPlace(corner);
        int height1 = light.sampleBilinear(corner.x, corner.z);
        int freeCorners = 0; // corners clear of the ground or over a wall cell
        int tolerance = 910;
        int overWall = 0; // set when a corner is over a wall cell
        if (height1 + tolerance <= corner.y)
        {
            // Corner is above the ground: use its own height
            height1 = corner.y;
            freeCorners++;
        }
        else if (light.valueAt(corner.x, corner.z) == this.wallCell)
        {
            height1 = corner.y;
            overWall = 1;
            freeCorners++;
        }
        // Second corner
        corner.setComponents(halfWidth, 0, -halfLength);
        g.transformPointInPlace(corner);
        int height2 = light.sampleBilinear(corner.x, corner.z);
        if (height2 + tolerance <= corner.y)
        {
            height2 = corner.y;
            freeCorners++;
        }
        else if (light.valueAt(corner.x, corner.z) == this.wallCell)
        {
            height2 = corner.y;
            overWall = 1;
            freeCorners++;
        }
        // Third corner
        corner.setComponents(-halfWidth, 0, halfLength);
        g.transformPointInPlace(corner);
        int height3 = light.sampleBilinear(corner.x, corner.z);
        if (height3 + tolerance <= corner.y)
        {
            height3 = corner.y;
            freeCorners++;
        }
        else if (light.valueAt(corner.x, corner.z) == this.wallCell)
        {
            height3 = corner.y;
            overWall = 1;
            freeCorners++;
        }
        // Fourth corner
        corner.setComponents(halfWidth, 0, halfLength);
        g.transformPointInPlace(corner);
        int height4 = light.sampleBilinear(corner.x, corner.z);
        if (height4 + tolerance <= corner.y)
        {
            height4 = corner.y;
            freeCorners++;
        }
        else if (light.valueAt(corner.x, corner.z) == this.wallCell)
        {
            height4 = corner.y;
            overWall = 1;
            freeCorners++;
        }
        this.gravity = overWall != 0 ? -89958 : -359834;
        if (this.turretSpeed != 0 || freeCorners >= 2)
        {
            int newPitch = this.slopeAngle(height1 - height2, 120142);
            int newRoll = -this.slopeAngle(height1 - height3, 174752);
            // When on screen, average in the slopes of the opposite edges
            if (this.world.isVisible(this))
            {
                newPitch = newPitch + this.slopeAngle(height3 - height4, 120142) >> 1;
                newRoll = newRoll - this.slopeAngle(height2 - height4, 174752) >> 1;
            }
            // Only accept moderate slopes
            if (newPitch > -6370 && newPitch < 6370)
                this.pitch = newPitch;
            if (newRoll > -6370 && newRoll < 6370)
                this.roll = newRoll;
        }
        if (freeCorners < 4)
        {
            this.posY = height2 + height3 >> 1;
            if (freeCorners <= 1)
                this.velocity.y = 0;
        }
        this.groundContacts = 4 - freeCorners; // corners resting on the ground
        // Rebuild the hull rotation (pitch + roll + yaw)
        this.setIdentity();
        this.rotateX(this.pitch);
        this.rotateZ(this.roll);
        this.rotateY(this.yaw);
        // Update gun entity local transform
        if (this.gun != null)
        {
            if (this.recoilOffset != 0)
            {
                this.gun.setIdentity();
                this.gun.rotateZ(this.gun.roll); // gun elevation
                this.gun.translate(0, 0, -this.recoilOffset); // move to the pivot
                this.gun.rotateY(this.turret.yaw); // apply turret yaw around the pivot
                this.gun.translate(0, 0, this.recoilOffset); // move back from the pivot
            }
            else
            {
                this.gun.setIdentity();
                this.gun.rotateZ(this.gun.roll); // gun elevation
                this.gun.rotateY(this.turret.yaw); // turret yaw
            }
        }
        // Rebuild turret yaw transform only
        if (this.turret != null)
        {
            this.turret.setIdentity();
            this.turret.rotateY(this.turret.yaw);
        }
    }


    public boolean isAwake(int timeStep)
    {
        // Lazily allocate the aiming matrix if not yet created
        Matrix aimMatrix = this.matrix;
        if (aimMatrix == null)
        {
            aimMatrix = new Matrix();
            this.matrix = aimMatrix;
        }

        SceneRenderer scene = this.world;
        int travelled = this.mulFixed(this.speed, timeStep);
        this.turretAngle += travelled;
        this.reloadTimer -= (travelled >> 7);
        // Never below zero
        if (this.reloadTimer < 0)
            this.reloadTimer = 0;
        timeStep = timeStep >> 5;
        this.timer += timeStep;
        // Clamp the step used for turning and acceleration
        if (timeStep > 125)
            timeStep = 125;

        int turnLeft = 0;
        int turnRight = 0;
        boolean forward = false; // drive forward, or move the gun one way when aiming
        boolean reverse = false; // brake/reverse, or move the gun the other way when aiming
        int shoot = 0;
        boolean aim = this.hasTurret; // true: input turns the turret instead of the hull
        Tank goal = this.target;
        int angleDiff = 0;

        if (goal == null)
        {
            // The player's tank is removed once destroyed or fallen off the map
            if (this.stage >= 50 || this.posY < -109220)
            {
                this.detach();
                return false;
            }
            if (this.aiMode != '\0')
                this.aimTimer = 0;
            switch (this.aiMode)
            {
                case '\0': // keyboard control
                    if (!this.retreating)
                    {
                        turnLeft = (scene.isMarked('\u0001') || scene.isMarked('4')) ? 1 : 0;
                        turnRight = (scene.isMarked('\u0002') || scene.isMarked('6')) ? 1 : 0;
                        if (scene.isMarked('1')) {
                            forward = true;
                            aim = true;
                        } else {
                            forward = scene.isMarked('\u0003') || scene.isMarked('2');
                        }
                        
                        if (scene.isMarked('7')) {
                            reverse = true;
                            aim = true;
                            break;
                        }
                        if (scene.isMarked('\u0004') || scene.isMarked('8'))
                        {
                            if (!aim && this.stalled)
                                break;
                            reverse = true;
                        }
                        else
                            this.stalled = false;
                        break;
                    }
                    else
                    {
                        turnLeft = (scene.isMarked('\u0001') || scene.isMarked('4')) ? 1 : 0;
                        turnRight = (scene.isMarked('\u0002') || scene.isMarked('6')) ? 1 : 0;
                        forward = scene.isMarked('2');
                        reverse = scene.isMarked('8');
                        break;
                    }

                case '\u0001':
                case '4': // turn left
                    if (aim)
                        this.playSoundThrottled("turret2", 500);
                    turnLeft = 1;
                    break;

                case '\u0002':
                case '6': // turn right
                    if (aim)
                        this.playSoundThrottled("turret2", 500);
                    turnRight = 1;
                    break;

                case '7':
                    aim = true;
                    // fall through
                case '\u0004':
                case '8': // reverse
                    if (aim)
                        this.playSoundThrottled("turret2", 500);
                    reverse = true;
                    break;

                case '\u0005':
                case '\n':
                case ' ':
                case '5': // fire
                    if (this.timer > 800)
                    {
                        this.ammo--;
                        this.timer = 0;
                        if (this.ammo >= 0)
                            shoot = 1;
                        else
                        {
                            this.playSound("stinger5");
                        }
                    }
                    break;

                case '1':
                    aim = true;
                    // fall through
                case '\u0003':
                case '2': // forward
                    if (aim) {
                        this.playSoundThrottled("turret2", 500);
                    } else if (this.turretSpeed < 163830) {
                        this.playSoundThrottled("motor", 1200);
                    }
                    forward = true;
                    break;

                default:
                    break;
            }
        }
        else
        {
            boolean destroyed = this.stage >= this.maxStage;
            // Tank has been hit too many times OR has gone below the map floor
            if (destroyed || this.posY < -109220)
            {
                if (destroyed)
                {
                    this.playSound("stinger");
                    if (lives > 0)
                        lives--;
                }
                this.detach(); // remove from the world
                if (lives == 0)
                    return false;
                this.timer = -randomRange(1000, 5000);
                this.stage = -1;
            }
            if (this.stage == -1)
            {
                this.posX = Integer.MAX_VALUE;
                this.posY = Integer.MAX_VALUE;
                this.posZ = Integer.MAX_VALUE;
                if (this.timer < 0)
                    return true;
                this.respawn();
                if (lives <= 2 && this.stage == 0)
                {
                    this.stage = -1;
                    this.posX = Integer.MAX_VALUE;
                    this.posY = Integer.MAX_VALUE;
                    this.posZ = Integer.MAX_VALUE;
                    return true;
                }
                scene.addChild(this);
            }
            // Distance and direction to the target
            int dx = goal.posX - this.posX;
            int dz = this.posZ - goal.posZ;
            int dist = distance(dx, dz);
            int direction = quadrantAngle(dx, dz, dist);
            boolean visible = scene.isVisible(this);
            int hideRange;
            if (goal.turretSpeed == 0)
                hideRange = 6291456; // stationary target
            else
                hideRange = 1092200; // moving target
            // Far away and off screen: relocate depending on where the target faces
            if (!visible && dist > hideRange)
            {
                int goalYaw = goal.yaw;
                if (goal.hasTurret)
                    goalYaw += goal.turret.yaw;
                int facing = goalYaw - (direction + 16384) & 32767;
                if (facing < 24576 && facing > 8192)
                {
                    this.respawn();
                    dx = goal.posX - this.posX;
                    dz = this.posZ - goal.posZ;
                    dist = this.distance(dx, dz);
                    direction = this.quadrantAngle(dx, dz, dist);
                }
            }
            boolean cooling = this.timer < 10000;
            boolean blocked = this.isBlocked(this.yaw);
            if (this.collided) // hit an object
            {
                this.timer = 0;
                this.collided = false;
                cooling = true;
                blocked = true;
            }

            // Blocked while cooling down: stop and maybe pick a new cover spot
            if (blocked && cooling)
            {
                this.turretSpeed = 0;
                angleDiff = this.atan2(this.targetX - this.posX, this.posZ - this.targetZ) - this.yaw & 32767;
                if (angleDiff > 31858 || angleDiff < 910)
                    this.findCoverSpot(16380);
            }
            int detour = 0; // target out of reach for the gun
            if (cooling)
            {
                aim = false;
                if (this.timer > 200 && !blocked && this.turretSpeed < 218440)
                    forward = true;

                // Head for the cover spot
                angleDiff = this.atan2(this.targetX - this.posX, this.posZ - this.targetZ) - this.yaw;
            }
            else
            {
                aim = dist < this.engageRange || blocked;
                if (aim)
                {
                    // Ground between the two tanks hides the target
                    int midHeight = this.level.map.sampleNearest(this.posX + goal.posX >> 1, this.posZ + goal.posZ >> 1);
                    if (midHeight > (this.posY + goal.posY >> 1) + 21844)
                    {
                        aim = false;
                        detour = 1;
                    }
                    else if (this.roll < -1820 || this.roll > 1820
                            || this.pitch < -1820 || this.pitch > 1820)
                    {
                        aim = false;
                        detour = 1;
                    }
                }
                // Stop before aiming
                if (aim && this.turretSpeed > 0)
                {
                    reverse = true;
                    aim = false;
                }
                if (aim)
                    // Turret angle relative to the target
                    angleDiff = direction - (this.yaw + this.turret.yaw);
                else
                {
                    // Hull angle relative to the target
                    angleDiff = direction - this.yaw;
                }
            }
            // Wrap the angle into ±16384
            if (angleDiff > 16384)
                angleDiff -= 32768;
            else if (angleDiff < -16384)
                angleDiff += 32768;

            // Wider dead zone against a fast target
            int deadZone = 4;
            if (goal.turretSpeed > 163830)
                deadZone = 91;
            if (angleDiff < -deadZone) // target is at the left
            {
                int step = -angleDiff >> 2;
                if (step < timeStep)
                    timeStep = step;
                turnLeft = 1;
            }
            else if (angleDiff > deadZone) // target is at the right
            {
                int step = angleDiff >> 2;
                if (step < timeStep)
                    timeStep = step;
                turnRight = 1;
            }
            else if (aim)
            {
                // Gun elevation needed for the ballistic arc to the target
                int flightTime = this.div(dist, this.barrelOffset * 20);
                int rise = this.posY - goal.posY + 65532 + (this.mulFixed(-359834, this.mulFixed(flightTime, flightTime)) >> 1);
                int elevation = this.atan2(rise, dist);
                aimMatrix.setIdentity();
                aimMatrix.rotateZ(this.gun.roll);
                aimMatrix.rotateY(this.turret.yaw);
                aimMatrix.rotateX(this.pitch);
                aimMatrix.rotateZ(this.roll);
                aimMatrix.rotateY(this.yaw);
                int elevationError = elevation - this.asinFixed(aimMatrix.m21);
                if (elevationError > 91 && this.gun.roll < 910)
                    reverse = true;
                else if (elevationError < -91 && this.gun.roll > -1456)
                    forward = true;
                else if (this.timer > 5000)
                {
                    shoot = this.gun.roll < 910 && this.gun.roll > -1456 ? 1 : 0;
                    this.timer = randomRange(0, 5000);
                    this.findCoverSpot(2730);
                }
            }
            else if (!reverse && (detour != 0 || this.turretSpeed < 218440))
                forward = true;
        }

        if (aim)
        {
            if (turnLeft != 0)
                this.rotatePart(this.turret, -timeStep << 2);
            else if (turnRight != 0)
                this.rotatePart(this.turret, timeStep << 2);
            if (forward)
                this.gun.roll -= timeStep << 1;
            else if (reverse)
                this.gun.roll += timeStep << 1;
            if (this.gun.roll < -1456)
                this.gun.roll = -1456;
            else if (this.gun.roll > 910)
                this.gun.roll = 910;
        }
        else
        {
            if (turnLeft != 0)
            {
                if (goal == null) // player's tank
                    this.rotatePart(this, -timeStep << 3);
                else
                    this.rotatePart(this, -timeStep * 6);
            }
            else if (turnRight != 0)
            {
                if (goal == null) // player's tank
                    this.rotatePart(this, timeStep << 3);
                else
                    this.rotatePart(this, timeStep * 6);
            }
            if (forward)
            {
                this.turretSpeed += timeStep << 11;
                if (this.turretSpeed > 327660) // maximum forward speed
                    this.turretSpeed = 327660;
            }
            else if (reverse)
            {
                int newSpeed = this.turretSpeed - (timeStep << 11);
                // Braking from forward motion stops at zero
                if (newSpeed < 0 && this.turretSpeed > 0)
                {
                    this.turretSpeed = 0;
                    this.stalled = true;
                }
                else
                {
                    if (newSpeed < -327660) // maximum reverse speed
                        newSpeed = -327660;
                    this.turretSpeed = newSpeed;
                }
            }
            if (!aim)
            {
                // Return gun and turret to their rest position
                if (this.gun.roll != 0 && (this.turretSpeed >= 327660 || forward))
                    this.gun.roll = this.dampen(this.gun.roll, timeStep);
                if (this.turret != null && this.turret.yaw != 0)
                    this.turret.yaw = this.dampen(this.turret.yaw, timeStep);
            }
        }
        if (this.turretSpeed < 0) // reversing
        {
            this.turretSpeed += timeStep << 8;
            if (this.turretSpeed > 0)
                this.turretSpeed = 0;
        }
        else if (this.turretSpeed > 0) // driving forward
        {
            this.turretSpeed -= timeStep << 6;
            if (this.turretSpeed < 0)
                this.turretSpeed = 0;
        }
        // Heading as X/Z components
        int headingX = this.sin(this.yaw);
        int headingZ = this.cos(this.yaw);
        
        // If the tank is on the ground
        if (this.groundContacts > 0)
        {
            int driveSpeed = turretSpeed;
            // Adjust the speed for the slope
            if (this.isInView())
            {
                int slope = this.roll;
                if (driveSpeed < 0) // reversing
                    slope = -slope;
                slope = this.sin(slope);
                driveSpeed = this.mulFixed(driveSpeed, 32768 + slope + (slope >> 1));
                if (driveSpeed > 0 && slope < -16384 && goal == null)
                    this.playSoundThrottled("motor", 2000);
            }
            this.velocity.setComponents(this.mulFixed(headingX, driveSpeed), this.velocity.y, this.mulFixed(-headingZ, driveSpeed));
        }
        if (shoot != 0)
        {
            this.fire();
            if (goal == null)
                this.world.playSound("shoot");
            else
                this.world.playSoundThrottled("shoot", 100);
        }
        
        return true;
    }


    final void findCoverSpot(int maxAngleSpread)
    {
        Tank c = this.target;

        // Random engagement range
        this.engageRange = randomRange(1092200, 2184400);
        for (int attempt = 0; attempt < 100; attempt++)
        {
            // Random direction around the level's facing
            int baseYaw = this.level.yaw;
            int turn = randomRange(-maxAngleSpread, maxAngleSpread);
            int spotAngle = baseYaw + turn;
            // Spots close to the base direction lie farther out
            int spotDistance = turn > -2730 && turn < 2730 ? 192 : 66;
            // Place the cover slot in that direction at that distance from target
            this.targetX = c.posX + spotDistance * sin(spotAngle);
            this.targetZ = c.posZ - spotDistance * cos(spotAngle);
            // Later attempts search the full range
            maxAngleSpread = 16380;
            // Check if the cover slot is valid
            if ((this.targetX >= 0 || aimLimit == 3) && (this.targetX < 16777216 || aimLimit == 1)
                    && (this.targetZ >= 0 || aimLimit == 0) && (this.targetZ < 16777216 || aimLimit == 2)
                    && this.level.map.valueAt(this.targetX, this.targetZ) != this.wallCell)
            {
                int startX = this.posX;
                int startZ = this.posZ;

                if (startX == 0 || startX == Integer.MAX_VALUE)
                    return;
                // The first step toward the spot must not hit a wall
                int heading = atan2(this.targetX - startX, startZ - this.targetZ);
                int stepX = startX + 10 * sin(heading);
                int stepZ = startZ - 10 * cos(heading);

                if (this.level.map.valueAt(stepX, stepZ) != this.wallCell)
                    return;
            }
        }
    }


    void respawn()
    {
        this.findCoverSpot(2730);
        this.posX = this.targetX;
        this.posZ = this.targetZ;
        this.posY = this.level.sampleHeight(this.posX, this.posZ);
        if (this.posX >= 0 && this.posX < 16777216 && this.posZ >= 0 && this.posZ < 16777216)
        {
            this.stage = 0;
            this.margin = 109220;
        }
        else
        {
            this.stage = this.maxStage - 1;
            this.margin = 136525;
        }
        this.timer = 10000;
    }


    final int dampen(int v, int fric)
    {
        int vk = v - this.mulFixed(v, fric << 5);
        // If the sign of the result is DIFFERENT from the input, clamp to zero (stop)
        if ((vk < 0) != (v < 0))
            return 0;
        return vk;
    }


    final void rotatePart(Node part, int delta)
    {
        int angle = part.yaw + delta;
        if (angle > 16384)
            angle -= 32768;
        else if (angle < -16384)
            angle += 32768;
        part.yaw = angle;
    }

}
