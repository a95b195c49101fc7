package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TapSteeringTest {
    static void touch(int x, int y, int ms) throws Exception {
        Host.event("pointerPressed", x, y);
        Thread.sleep(ms);
        Host.event("pointerReleased", x, y);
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
        touch(w / 2, 10, 1500);
        assertTrue("top: forward", tank.turretSpeed > 0);
        touch(w / 2, h - 60, 2500);
        Thread.sleep(300);
        touch(w / 2, h - 60, 1500);
        assertTrue("bottom: brake, then reverse", tank.turretSpeed < 0);
        int yaw = tank.yaw;
        touch(10, h / 2, 1500);
        assertTrue("left: turn left", tank.yaw < yaw);
        yaw = tank.yaw;
        touch(w - 10, h / 2, 1500);
        assertTrue("right: turn right", tank.yaw > yaw);
        touch(w / 2, h / 2, 100);
        assertEquals("middle: fire", 9, tank.ammo);
    }
}
