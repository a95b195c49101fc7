/*
 * Steers the player's tank east into the river with held number keys and checks that sinking ends
 * the mission. The mission ends through the unlock screen and back to the mission map, without
 * advancing the campaign. Each step reads the tank's heading and row and holds a turn or forward
 * key for about 200 ms. During that hold it tracks the lowest height reached, then releases the
 * same key.
 */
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
        // the rival may destroy the tank on its way: then the mission ends the same way, and the test drives again
        for (int battle = 0; battle < 3 && lowest >= -109220; battle++) {
            // After a lost battle the test clicks through the unlock screen and the map to drive
            // again. It waits 1.2 s on the map before pressing 5, as the other tests do before
            // starting a battle.
            if (battle > 0) {
                Host.waitFor("the unlock screen", () -> Host.shows("Buy key to unlock"));
                Host.press(Host.action(Canvas.FIRE));
                Host.waitFor("the mission map", () -> game.mapNode != null);
                Thread.sleep(1200);
                Host.press('5');
                Host.waitFor("battle", () -> tank.isAttached() && game.renderer.isAttached());
            }
            long end = System.currentTimeMillis() + 60000;
            while (Host.attached(tank) && System.currentTimeMillis() < end) {
                // keep heading east, where the river is, whatever hits and collisions do to the heading,
                // and north-east while in line with the ford (rows 240-272)
                int row = tank.posZ >> 15;
                // Positions carry 15 fraction bits, so >> 15 gives whole rows. The target yaw is
                // 6144 for rows 225 to 287, a band 16 rows wider than the ford on each side, and
                // 8192 elsewhere. For example, yaw 8700 on row 100 gives off 508.
                int off = tank.yaw - (row > 224 && row < 288 ? 6144 : 8192);
                // An off outside ±400 picks 6 or 4 to turn back toward the target, so off 508
                // presses 4. Inside that band, 2 drives straight. The release below uses the same
                // off, so the same key is let go.
                Host.down(off < -400 ? '6' : off > 400 ? '4' : '2');
                for (int i = 0; i < 10 && tank.isAttached(); i++) {
                    lowest = Math.min(lowest, tank.posY);
                    Thread.sleep(20);
                }
                Host.up(off < -400 ? '6' : off > 400 ? '4' : '2');
            }
            assertFalse("the tank is gone", tank.isAttached());
        }
        assertTrue("it sank in the river", lowest < -109220 && tank.stage < 50);
        // The tank's x in whole cells must lie from 240 to 269.
        assertTrue("at the river", (tank.posX >> 15) >= 240 && (tank.posX >> 15) < 270);
        Host.waitFor("the end sequence", () -> !game.driveMenu.isAttached() && !game.aimMenu.isAttached());
        Host.waitFor("the unlock screen", () -> Host.shows("Buy key to unlock"));
        Host.press(Host.action(Canvas.FIRE));
        Host.waitFor("the mission map", () -> game.mapNode != null);
        // Mission stays at 5, the first mission a new campaign gets in NewGameTest.
        assertEquals("locked: the campaign does not move on", 5, game.mission);
    }
}
