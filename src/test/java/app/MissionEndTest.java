package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class MissionEndTest {
    @Test
    public void drivingIntoTheRiverSinksTheTankAndEndsTheMissionOnTheUnlockScreenThenTheMap() throws Exception {
        App game = Host.start();
        Host.startBattle('A');
        Tank tank = game.player;
        int lowest = 0;
        long end = System.currentTimeMillis() + 60000;
        Host.down('2');
        while (tank.isAttached() && System.currentTimeMillis() < end) {
            lowest = Math.min(lowest, tank.posY);
            Thread.sleep(20);
        }
        Host.up('2');
        assertFalse("the tank is gone", tank.isAttached());
        assertTrue("it sank in the river, not under fire", lowest < -109220 && tank.stage < 50);
        assertTrue("at the river", (tank.posX >> 15) >= 240 && (tank.posX >> 15) < 270);
        Host.waitFor("the end sequence", () -> !game.driveMenu.isAttached() && !game.aimMenu.isAttached());
        Host.waitFor("the unlock screen", () -> Host.shows("Buy key to unlock"));
        Host.press(Host.action(Canvas.FIRE));
        Host.waitFor("the mission map", () -> game.mapNode != null);
        assertEquals("locked: the campaign does not move on", 5, game.mission);
    }
}
