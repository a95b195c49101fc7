package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class EnemyTest {
    static int startX;
    static int startZ;
    static boolean drove;

    /** Which side of the river (layout px 248-264) a tank is on: 0 west, 1 east, 2 in it. */
    static int bank(Tank t) {
        int x = t.posX >> 15;
        return x < 248 ? 0 : x >= 264 ? 1 : 2;
    }

    /**
     * Steers the player's tank at the rival for a moment: turns towards it, or drives when it points
     * at it, short of the river. When the river lies between them, it heads for the ford (rows 240-272)
     * and crosses there.
     * Returns how far off the rival the heading is, or 16384 while heading for the ford.
     */
    static int steer(boolean drive) throws Exception {
        Tank p = Host.game.player;
        Tank r = Host.game.rival;
        drove |= Math.abs(r.posX - startX) + Math.abs(r.posZ - startZ) > 98304 && r.stage != -1;
        int tx = r.posX;
        int tz = r.posZ;
        if (bank(p) != bank(r) && bank(p) != 2 && bank(r) != 2) {
            int near = bank(p) == 0 ? 216 : 296;
            boolean inFord = Math.abs((p.posX >> 15) - 256) < 42 && Math.abs((p.posZ >> 15) - 256) < 10;
            tx = (inFord ? 512 - near : near) << 15;
            tz = 256 << 15;
        }
        double a = Math.atan2(tx - p.posX, -(double) (tz - p.posZ)) * 16384 / Math.PI;
        int diff = (((int) a - p.yaw) % 32768 + 49152) % 32768 - 16384;
        // drive into the river only at the ford
        int ahead = (p.posX >> 15) + (int) (16 * Math.sin(p.yaw * Math.PI / 16384));
        boolean river = ahead >= 248 && ahead < 264 && Math.abs((p.posZ >> 15) - 256) >= 16;
        if (Math.abs(diff) > 600) {
            Host.hold(diff < 0 ? '4' : '6', 100);
        } else if (drive && !river) {
            Host.hold('2', 300);
        }
        return tx == r.posX ? diff : 16384;
    }

    static int gap() {
        return App.distance(Host.game.rival.posX - Host.game.player.posX, Host.game.rival.posZ - Host.game.player.posZ);
    }

    /** Ends a battle that the random fight has spoiled for the test, and starts the mission's battle again. */
    static void nextBattle() throws Exception {
        App game = Host.game;
        if (Host.attached(game.player)) {
            Host.press('0');
            Host.press('0');
            Host.waitFor("menu", () -> Host.shows("Resume"));
            Host.press('N');
            Host.waitFor("side menu", () -> Host.shows("Allied Ace"));
            Host.press('A');
        } else {
            Host.waitFor("the unlock screen", () -> Host.shows("Buy key to unlock"));
            Thread.sleep(1000);
            while (!UnlockTest.key().equals("_")) {
                // keys pressed for the battle after it ended reach the key field: delete them, store no key
                Host.press(Host.action(Canvas.LEFT));
            }
            Host.press(Host.action(Canvas.FIRE));
        }
        Host.waitFor("the mission map", () -> game.mapNode != null && !Host.shows("Allied Ace"));
        Thread.sleep(1200);
        Host.press('5');
        Host.waitFor("battle", () -> game.player.isAttached() && game.renderer.isAttached());
    }

    @Test
    public void theRivalTakesCoverDrivesCollidesAimsAndHitsAndIsDestroyedByTwoHits() throws Exception {
        App game = Host.start();
        Host.startBattle('A');
        Tank rival = game.rival;
        startX = rival.posX;
        startZ = rival.posZ;
        Host.waitFor("a cover spot", () -> rival.targetX != 0 || rival.targetZ != 0);
        Tank player = game.player;
        boolean collided = false;
        boolean hit = false;
        boolean destroyed = false;
        // the fight is random: a sunk or destroyed player's tank, or a rival out of reach, starts the battle again
        for (int battle = 0; battle < 4 && !(collided && hit && destroyed); battle++) {
            if (battle > 0) {
                nextBattle();
            }
            long end = System.currentTimeMillis() + 40000;
            if (!collided) {
                while (!collided && Host.attached(player) && System.currentTimeMillis() < end) {
                    steer(true);
                    collided = Host.sounds.contains("collide");
                }
                if (!collided) {
                    continue;
                }
                int gap = gap();
                int closest = gap;
                Host.down('2');
                for (int i = 0; i < 50; i++) {
                    closest = Math.min(closest, gap());
                    Thread.sleep(20);
                }
                Host.up('2');
                assertTrue("tanks that collide push each other apart: driving on does not run through", closest > gap / 2);
            }

            end = System.currentTimeMillis() + 40000;
            while (!hit && Host.attached(player) && System.currentTimeMillis() < end) {
                steer(false);
                hit = player.stage > 47;
            }
            if (!hit) {
                continue;
            }
            Host.waitFor("Armor falls", () -> game.armorLabel.getValue() == 50 - game.player.stage && game.armorLabel.getValue() < 3
                    || !Host.attached(game.player));
            assertTrue("the hit " + Host.sounds, Host.sounds.contains("hit"));

            end = System.currentTimeMillis() + 40000;
            while (Tank.lives == 5 && Host.attached(player) && System.currentTimeMillis() < end) {
                boolean far = gap() > 1310720;
                if (Math.abs(steer(far)) <= 600 && !far) {
                    // lower the gun onto the near target, then fire
                    Host.hold('7', 500);
                    Host.press('5');
                    Thread.sleep(500);
                }
            }
            destroyed = Tank.lives == 4;
        }
        assertTrue("the tanks collide", collided);
        assertTrue("the rival aims and hits", hit);
        assertTrue("the rival drives", drove);
        assertTrue("a destroyed enemy", destroyed);
        Host.waitFor("lowers the Enemy counter", () -> game.enemyLabel.getValue() == 4);
        assertTrue("stinger", Host.sounds.contains("stinger"));
    }
}
