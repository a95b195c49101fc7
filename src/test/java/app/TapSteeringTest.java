/*
 * Checks that, on a screen with a pointer but too narrow for touch buttons, a tap steers by screen
 * region. The top drives forward, and the bottom first brakes and then reverses. The left and
 * right edges turn, and the middle fires one round of the ten.
 */
package app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TapSteeringTest {
    /** Holds the pointer at (x, y) until the game does what is expected. */
    static void touch(int x, int y, String what, Host.Condition done) throws Exception {
        Host.event("pointerPressed", x, y);
        try {
            Host.waitFor(what, done);
        } finally {
            Host.event("pointerReleased", x, y);
        }
        Thread.sleep(300);
    }

    @Test
    public void withoutTouchButtonsTheScreensThirdsSteerAndTheMiddleFires() throws Exception {
        App game = Host.start();
        Host.startBattle('A');
        Tank tank = game.player;
        int w = game.width;
        int h = game.height;
        assertEquals("a pointer, but too narrow for touch buttons", 0, game.driveMenu.mode);
        touch(w / 2, 10, "top: forward", () -> tank.turretSpeed > 100000);
        touch(w / 2, h - 60, "bottom: brake", () -> tank.turretSpeed == 0);
        touch(w / 2, h - 60, "bottom again: reverse", () -> tank.turretSpeed < -100000);
        // yaw is read once, so the right turn only has to bring yaw back above the start after the
        // left turn lowered it by more than 2000.
        int yaw = tank.yaw;
        touch(10, h / 2, "left: turn left", () -> tank.yaw < yaw - 2000);
        touch(w - 10, h / 2, "right: turn right", () -> tank.yaw > yaw);
        touch(w / 2, h / 2, "middle: fire", () -> tank.ammo == 9);
    }
}
