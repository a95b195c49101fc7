package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTest {
    /** Steers the player's tank at the rival for a moment: turns towards it, or drives when it points at it. */
    static int steer(boolean drive) throws Exception {
        Tank p = Host.game.player;
        Tank r = Host.game.rival;
        double a = Math.atan2(r.posX - p.posX, -(double) (r.posZ - p.posZ)) * 16384 / Math.PI;
        int diff = (((int) a - p.yaw) % 32768 + 49152) % 32768 - 16384;
        if (Math.abs(diff) > 600) {
            Host.hold(diff < 0 ? '4' : '6', 100);
        } else if (drive && (p.posX >> 15) < 232) {
            // the river lies to the east of the Allied start: stay on this bank
            Host.hold('2', 300);
        }
        return diff;
    }

    @Test
    public void theRivalTakesCoverDrivesCollidesAimsAndHitsAndIsDestroyedByTwoHits() throws Exception {
        App game = Host.start();
        Host.startBattle('A');
        Tank rival = game.rival;
        int x = rival.posX;
        int z = rival.posZ;
        Host.waitFor("a cover spot", () -> rival.targetX != 0 || rival.targetZ != 0);
        boolean drove = false;
        long end = System.currentTimeMillis() + 60000;
        while (!Host.sounds.contains("collide") && System.currentTimeMillis() < end) {
            drove |= Math.abs(rival.posX - x) + Math.abs(rival.posZ - z) > 98304;
            steer(true);
        }
        assertTrue("the rival drives", drove);
        assertTrue("the tanks collide", Host.sounds.contains("collide"));
        int gap = App.distance(rival.posX - game.player.posX, rival.posZ - game.player.posZ);
        int closest = gap;
        Host.down('2');
        for (int i = 0; i < 50; i++) {
            closest = Math.min(closest, App.distance(rival.posX - game.player.posX, rival.posZ - game.player.posZ));
            Thread.sleep(20);
        }
        Host.up('2');
        assertTrue("and push each other apart: driving on does not run through", closest > gap / 2);

        int armour = game.armorLabel.getValue();
        end = System.currentTimeMillis() + 60000;
        while (game.player.stage == 47 && System.currentTimeMillis() < end) {
            steer(false);
        }
        assertTrue("the rival aims and hits", game.player.stage > 47);
        Host.waitFor("Armor falls", () -> game.armorLabel.getValue() == 50 - game.player.stage && game.armorLabel.getValue() < armour);
        assertTrue(Host.sounds.contains("shoot") && Host.sounds.contains("hit"));

        end = System.currentTimeMillis() + 60000;
        while (Tank.lives == 5 && game.player.isAttached() && System.currentTimeMillis() < end) {
            boolean far = App.distance(rival.posX - game.player.posX, rival.posZ - game.player.posZ) > 1310720;
            if (Math.abs(steer(far)) <= 600 && !far) {
                Host.press('5');
                Thread.sleep(500);
            }
        }
        assertEquals("a destroyed enemy", 4, Tank.lives);
        Host.waitFor("lowers the Enemy counter", () -> game.enemyLabel.getValue() == 4);
        assertTrue(Host.sounds.contains("stinger"));
    }
}
