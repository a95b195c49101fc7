/*
 * Exercises driving: the shape-layout reader taking colours from a hand-built byte stream, the
 * rendered battle scene, and the keys that speed up, brake, reverse and turn the player's tank
 * while the camera follows. It also covers the landscape's dirty flag, which a diagonal move sets
 * and only a full repaint clears. The last test drives Landscape directly through Host.call.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.gfx.EdgeMap;
import app.gfx.ResourceSource;
import app.gfx.ShapeDecoder;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import org.junit.Test;

public class DrivingTest {
    /**
     * Compares a 0xRRGGBB pixel, whose top byte Host.pixel masks off, with a colour, allowing each
     * channel to differ by up to 59; for example 0x4a8f3a against 0x48, 0x90, 0x38 differs by 2, 1
     * and 2, so it matches.
     */
    static boolean near(int rgb, int r, int g, int b) {
        return Math.abs((rgb >> 16) - r) < 60 && Math.abs((rgb >> 8 & 255) - g) < 60 && Math.abs((rgb & 255) - b) < 60;
    }

    @Test
    public void theLayoutReaderTakesAlphaColoursAndBitmapFillsAndStopsWhereItsDataEnds() {
        byte[] layout = {'F', 'W', 'S', 1, 0, 0, 0, 0, 0x78, 0, 4, 0, 0, 0, 0x10, 0, 0, 0, 12, 1, 0,
            0x1e, 8, 1, 0, 0, 3, // shape with alpha colours: id, bounds, 3 fill styles
            0x10, 0, 1, 0, (byte) 0xff, 0, 0, (byte) 0x80, // a gradient of one colour
            0x40, 1, 0, 0, // a bitmap fill: its id and matrix
            0, 0x11, 0x22, 0x33, 0x44, // a solid colour
            1, 20, 0, 0x55, 0x66, 0x77, (byte) 0x88, 0x22, 0, // a line style, index bits, end of shape
            (byte) 0x8b, 0, 2, 0, 0, 1, 0, (byte) 0x99, (byte) 0xaa, (byte) 0xbb, 0, 0x10, 0, // a plain shape
            0x7f, 2, 0x2c, 1, 0, 0}; // a 300-byte tag cut off by the end of the data
        EdgeMap map = new EdgeMap();
        // The proxy answers every ResourceSource call with a fresh stream over the same bytes, so
        // the reader sees only the array above.
        new ShapeDecoder().load((ResourceSource) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ResourceSource.class}, (p, m, a) -> new ByteArrayInputStream(layout)), map, "layout", 16, 16, 64, 8, 0);
        // Only the first valueCount entries are compared, so spare capacity in valueTable is
        // ignored; the truncated tag at the end must add no colour and must not throw.
        assertArrayEquals(new int[] {0, 0x44112233, 0x99aabb}, Arrays.copyOf(map.valueTable, map.valueCount));
    }

    @Test
    public void drawsTheSceneAndUpSpeedsDownBrakesThenReversesSideKeysTurnAndTheCameraFollows() throws Exception {
        App game = Host.start();
        Host.startBattle('A');
        // posX >> 15 gives the layout pixel column, as in EnemyTest.bank; the battle is restarted
        // until the tank starts at column 200 or less.
        while (game.player.posX >> 15 > 200) {
            EnemyTest.nextBattle(); // driving east from there, the tank would reach the river (px 248)
        }
        Tank tank = game.player;
        Thread.sleep(1000);
        int w = game.width;
        int h = game.height;
        assertTrue("sky", (Host.pixel(w - 70, 1) & 255) > 128);
        assertTrue("ground textured from the layout's green tile", near(Host.pixel(2, h - 2), 0x48, 0x90, 0x38));
        assertTrue("the player's tank model", near(Host.pixel(w / 2, h - 16), 0x68, 0x70, 0x50));
        assertEquals("facing east", 8192, tank.yaw);

        int x = tank.posX;
        int camera = game.renderer.posX;
        Host.hold('2', 3000);
        assertTrue("speeds up", tank.turretSpeed > 0 && tank.posX > x);
        Thread.sleep(300);
        // The camera lags behind: it has moved on, but not yet past the tank's X.
        assertTrue("the camera follows", game.renderer.posX > camera && game.renderer.posX < tank.posX);
        Host.hold(Host.action(javax.microedition.lcdui.Canvas.DOWN), 2000);
        assertEquals("brakes to a stop", 0, tank.turretSpeed);
        Thread.sleep(300);
        x = tank.posX;
        int still = x;
        Host.down('8');
        // The key is released in finally, so a timeout cannot leave it held for the rest of the
        // test.
        try {
            Host.waitFor("the tank to reverse", () -> tank.turretSpeed < 0 && tank.posX < still);
        } finally {
            Host.up('8');
        }
        assertTrue("then reverses", tank.turretSpeed < 0 && tank.posX < x);
        Host.hold('2', 1500);
        // the motor's clip is throttled: another clip just before one hold may leave it silent
        assertTrue("motor", Host.sounds.contains("motor"));

        Host.hold('4', 500);
        assertTrue("4 turns left", tank.yaw < 8192);
        int yaw = tank.yaw;
        Host.hold('6', 1000);
        assertTrue("6 turns right", tank.yaw > yaw);
    }

    @Test
    public void theGroundIsRedrawnAfterADiagonalMoveAndStaysDirtyUntilAllOfItIsRedrawn() throws Exception {
        app.gfx.Landscape land = new app.gfx.Landscape(8, 8, true);
        app.gfx.Node sprite = new app.gfx.Node();
        land.appendChild(sprite);
        land.scale = 32768;
        sprite.moveTo(0, 0, -1310720); // twenty cells ahead
        Class<?>[] xyz = {int.class, int.class, int.class};
        Host.call(land, "updateTransform", xyz, 0, 0, 32768);
        // Cleared here, so the assertion below sees only what the diagonal move sets.
        land.dirty = false;
        land.moveTo(65536, 0, -65536); // one cell east and one north
        Host.call(land, "updateTransform", xyz, 0, 0, 32768);
        assertTrue("a diagonal move dirties the ground", land.dirty);
        // Read before the sprite moves, to show that the next update computes its origin again.
        int x = sprite.originX;
        sprite.moveTo(65536, 0, -1376256); // the sprite too
        Host.call(land, "updateTransform", xyz, 0, 0, 32768);
        assertTrue("a sprite's diagonal move places it again", sprite.originX != x);

        // paint needs a light map, a horizon and a palette before it can run; the 65536-byte map
        // is all zeros.
        land.map = new app.gfx.LightMap();
        land.map.data = new byte[65536];
        land.setHorizon(4);
        land.initPalette(0, 0);
        Arrays.fill((short[]) Host.field(land, "columnDepths"), (short) 99); // no column to cast
        Class<?>[] clip = {int[].class, int.class, int.class, int.class, int.class, int.class, int.class};
        // The 64-int buffer matches the 8 by 8 size; this call passes a region starting at 2,2,
        // and the second one a region starting at 0,0.
        Host.call(land, "paint", clip, new int[64], 8, 8, 2, 2, 8, 8);
        assertTrue("a part redrawn leaves the rest dirty", land.dirty);
        Host.call(land, "paint", clip, new int[64], 8, 8, 0, 0, 8, 8);
        assertFalse("a whole redraw cleans it", land.dirty);
    }
}
