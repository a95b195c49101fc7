/*
 * Checks firing: key 5 spends a round and launches the player's shell, with a muzzle flash, a
 * smoke trail, an explosion and a crater written into the light map's bytes. Once the rounds run
 * out, the key fires nothing, plays the stinger5 clip, and the rounds label reads zero.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.gfx.Node;
import org.junit.Test;

public class FiringTest {
    /**
     * Scans only the game's direct children and returns the first node of the type, skipping
     * shells whose shooter is not the player.
     */
    static Node find(Class<?> type) {
        for (Node c = Host.game.firstChild; c != null; c = c.nextSibling) {
            if (type.isInstance(c) && !(c instanceof Shell && ((Shell) c).shooter != Host.game.player)) {
                return c;
            }
        }
        return null;
    }

    @Test
    public void fiveSpendsARoundFiresAShellThatExplodesAndDigsACraterAndNoRoundsFireNothing() throws Exception {
        App game = Host.start();
        Host.startBattle('A');
        while (game.player.posZ >> 15 < 80) {
            EnemyTest.nextBattle(); // facing north from there, the shells would land off the map
        }
        Tank tank = game.player;
        Host.hold('4', 1000);
        Thread.sleep(1000);
        // A copy, so later checks compare the live bytes with a snapshot that does not change.
        byte[] ground = ((byte[]) Host.field(game.lightMap, "data")).clone();

        Host.press('5');
        assertEquals("a round spent", 9, tank.ammo);
        Shell shell = (Shell) find(Shell.class);
        assertNotNull("the shell", shell);
        assertNotNull("the muzzle flash", find(Particle.class));
        Host.waitFor("the smoke trail", () -> find(Smoke.class) != null);
        Host.waitFor("the explosion", () -> shell.frameIndex >= 21);
        Host.waitFor("its last frame", () -> !shell.isAttached());
        assertTrue(Host.sounds.contains("shoot"));
        for (int shot = 0; shot < 3 && java.util.Arrays.equals(ground, (byte[]) Host.field(game.lightMap, "data")); shot++) {
            // a shell that hit the rival or landed out of sight digs no crater: fire again
            Host.press('5');
            Thread.sleep(2500);
        }
        assertFalse("a crater in the height map", java.util.Arrays.equals(ground, (byte[]) Host.field(game.lightMap, "data")));

        while (tank.ammo > 0) {
            Host.press('5');
            Thread.sleep(600);
        }
        Thread.sleep(1500);
        assertTrue("shells on the ground", Host.sounds.contains("miss"));
        int spare = 0;
        // Counts Particle's free list; fewer than five spare shows that later shots reuse finished
        // flashes instead of leaving them to pile up.
        for (Particle p = Particle.pool; p != null; p = p.nextFree) {
            spare++;
        }
        assertTrue("finished muzzle flashes are taken again", spare < 5);
        // Cleared, so the stinger5 clip checked below can only come from this empty press.
        Host.sounds.clear();
        Host.press('5');
        assertTrue("no shell", find(Shell.class) == null && tank.ammo <= 0);
        assertTrue(Host.sounds.contains("stinger5"));
        Thread.sleep(500);
        assertEquals(0, game.roundsLabel.getValue());
    }
}
