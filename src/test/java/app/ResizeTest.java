/*
 * Starts the emulator with a resizable 240x320 display and changes its size on the mission map and
 * again in battle. It checks that the pixel buffer, map, radar, touch buttons and renderer follow
 * the new size while the battle keeps running. The resize helper sets both display rectangles and
 * notifies the MIDlet. It then waits until App reports the new width and height, plus 1.5 s for
 * layout.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class ResizeTest {
    /** Resizes the emulator's resizable display, as its window does, and tells the MIDlet. */
    static void resize(int w, int h) throws Exception {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        display.setDisplayRectangle(new Rectangle(0, 0, w, h));
        display.setDisplayPaintable(new Rectangle(0, 0, w, h));
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
        Host.waitFor("the new size", () -> Host.game.width == w && Host.game.height == h);
        Thread.sleep(1500);
    }

    @Test
    public void aSizeChangeResizesTheBuffersAndLaysOutTheMapMenusHudAndBattleAgain() throws Exception {
        App game = Host.start("--resizableDevice", "240", "320");
        Host.press('N');
        Host.press('A');
        Host.waitFor("mission map", () -> game.mapNode != null && !Host.shows("Allied Ace"));
        resize(320, 240);
        assertEquals("the map fills the wider screen", 0, game.mapNode.translateX);
        // One int per pixel, so 320 by 240 gives 76800 entries.
        assertEquals(320 * 240, game.pixels.length);
        Thread.sleep(1200);
        Host.press('5');
        Host.waitFor("battle", () -> game.player.isAttached() && game.renderer.isAttached());
        Thread.sleep(1000);
        resize(360, 400);
        int timer = game.player.timer;
        Host.waitFor("the battle goes on", () -> game.player.timer > timer + 500);
        // The expected left edge is 360 - 64 - 4 = 292 whole pixels, after the 15 fraction bits
        // are dropped.
        assertEquals("the radar at the right edge", 360 - 64 - 4, game.statusPanel.translateX >> 15);
        assertTrue("the touch buttons inside the screen", game.driveMenu.boundRight <= 360 && game.driveMenu.boundBottom <= 400);
        // The new bottom-right pixel must be ground. Its green byte must exceed its blue byte by
        // more than 40: 0x508020, for example, has green 128 and blue 32, and 128 > 72.
        int ground = Host.pixel(358, 398);
        assertTrue("ground to the new corner: " + Integer.toHexString(ground), (ground >> 8 & 255) > (ground & 255) + 40);
        assertEquals(360, game.renderer.width);
    }
}
