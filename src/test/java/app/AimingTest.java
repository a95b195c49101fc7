/*
 * Drives the player's tank briefly, then checks that key 9 toggles turret mode, where the keys
 * that steer the hull turn the turret and tilt the gun instead, and back again.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AimingTest {
    @Test
    public void nineSwitchesToTheTurretWhoseKeysTurnAndRaiseTheGunAndNineSwitchesBack() throws Exception {
        App game = Host.start();
        Host.startBattle('A');
        Tank tank = game.player;
        // Drives forward first, so the check below shows that entering turret mode sets the speed
        // back to zero.
        Host.hold('2', 800);
        Host.press('9');
        assertTrue(tank.hasTurret);
        assertEquals("aiming stops the tank", 0, tank.turretSpeed);
        assertTrue("the aim commands", Host.attached(game.aimMenu) && !game.driveMenu.isAttached());
        int yaw = tank.yaw;
        Host.hold('4', 3500);
        // In the units EnemyTest.steer uses, 32768 to a full turn, -5460 is about sixty degrees
        // left and the 364 tolerance below is about four degrees.
        assertTrue("4 turns the turret", tank.turret.yaw < -5460);
        assertTrue("not the hull, which only a hit jolts", Math.abs(tank.yaw - yaw) <= 364);
        // a hit may jolt the hull on the way: the camera follows it then
        Host.waitFor("the camera moves behind the turret", () -> game.yaw == -(tank.yaw + tank.turret.yaw));
        int turret = tank.turret.yaw;
        Host.hold('6', 400);
        assertTrue("6 turns it back", tank.turret.yaw > turret);
        Host.hold('2', 500);
        assertTrue("2 raises the gun", tank.gun.roll < 0);
        int gun = tank.gun.roll;
        Host.hold('8', 300);
        assertTrue("8 lowers it", tank.gun.roll > gun);
        assertTrue(Host.sounds.contains("turret2"));

        Host.press('9');
        assertFalse(tank.hasTurret);
        assertTrue(Host.attached(game.driveMenu));
        Host.hold('4', 600);
        assertTrue("4 turns the hull again", tank.yaw < yaw - 364);
    }
}
