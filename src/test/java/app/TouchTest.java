/*
 * Covers touch input in two tests. One lays out a three-button icon Dialog and checks that the odd
 * button wraps under the first. The other runs a resizable 240x320 device through help paging,
 * tapping and dragging, then the unlock pad, the side menu, and a battle's drive and aim buttons.
 * Nodes are found by frame index among the game root's or a panel's direct children, and Host
 * sends the pointer events.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.gfx.Dialog;
import app.gfx.Node;
import app.gfx.TextLabel;
import org.junit.Test;

public class TouchTest {
    /**
     * Returns the first direct child of the game root with that frame, or null. Deeper nodes are
     * not searched.
     */
    static Node sprite(int frame) {
        for (Node c = Host.game.firstChild; c != null; c = c.nextSibling) {
            if (c.frameIndex == frame) {
                return c;
            }
        }
        return null;
    }

    @Test
    public void anIconMenuWithAnOddNumberOfButtonsLaysTheUnpairedOneInTheRowBelow() {
        Dialog menu = new Dialog();
        // Mode 48 is the touch-button layout, the same value the drive menu shows in battle below.
        menu.mode = 48;
        for (int i = 0; i < 3; i++) {
            menu.appendChild(new Node());
        }
        menu.layoutNodes(240, 300);
        Node third = menu.firstChild.nextSibling.nextSibling;
        assertEquals("under the first", menu.firstChild.translateX, third.translateX);
        // With a 240 by 300 area, the unpaired button's whole-pixel y must be 79.
        assertEquals("in the second row", 79, third.translateY >> 15);
    }

    @Test
    public void onA240x320TouchScreenButtonsAndIconMenusAnswerTapsAndADragScrollsTheHelp() throws Exception {
        App game = Host.start("--resizableDevice", "240", "320");
        assertTrue(game.touchControls);
        Dialog menu = Host.menu();
        Node help = Host.item(menu, 'H');
        assertEquals("an icon button", 7, help.firstChild.frameIndex);
        Host.tap(help);
        Host.waitFor("help", () -> Host.label("CONTROLS") != null);
        TextLabel text = Host.label("CONTROLS");
        int top = text.translateY;
        // The waits treat frame 34 as page down, 40 as page up and 35 as close, each looked up
        // again before its tap.
        Host.waitFor("more below", () -> sprite(34) != null);
        Host.tap(sprite(34));
        Host.waitFor("paged down", () -> text.translateY < top && sprite(40) != null);
        Host.tap(sprite(40));
        Host.waitFor("paged up", () -> text.translateY == top);
        Host.drag(100, 250, 100, 150);
        // translateY carries 15 fraction bits, so a 100-pixel upward drag must lower it by 100 <<
        // 15 = 3276800.
        Host.waitFor("dragged", () -> text.translateY == top - (100 << 15));
        Host.tap(sprite(35));
        Host.waitFor("closed", () -> Host.label("CONTROLS") == null && Host.shows("New Game"));

        Host.tap(Host.item(Host.menu(), 'U'));
        Host.waitFor("unlock pad", () -> Host.shows("Buy key to unlock"));
        Node panel = Host.label("Enter key:").parent;
        Node up = null;
        Node ok = null;
        for (Node c = panel.firstChild; c != null; c = c.nextSibling) {
            // In the pad, frame 40 is Up and 39 is OK. If several children match a frame, the last
            // one wins.
            up = c.frameIndex == 40 ? c : up;
            ok = c.frameIndex == 39 ? c : ok;
        }
        Host.tap(up);
        Host.tap(up);
        // Per the message, the first Up adds a digit and the second turns it, giving 1 followed by
        // the cursor.
        assertEquals("the pad's Up adds a digit, then turns it", "1_", UnlockTest.key());
        Host.tap(ok);
        Host.waitFor("the warning", () -> Host.shows("The key and PIN"));
        // A tap at the top-left corner closes the warning.
        Host.tap(10, 10);
        Host.waitFor("main menu", () -> Host.shows("New Game"));

        Host.tap(Host.item(Host.menu(), 'N'));
        Host.waitFor("side menu", () -> Host.shows("Allied Ace"));
        Host.tap(Host.item(Host.menu(), 'A'));
        Host.waitFor("mission map", () -> game.mapNode != null && !Host.shows("Allied Ace"));
        Thread.sleep(1200);
        Host.tap(120, 160);
        Host.waitFor("battle", () -> game.player != null && game.player.isAttached() && game.renderer.isAttached());
        Dialog drive = game.driveMenu;
        assertEquals("touch buttons", 48, drive.mode);
        Node go = Host.item(drive, '2');
        assertNotNull(go);
        assertEquals(40, go.firstChild.frameIndex);
        // Press and release are sent separately, 24 pixels inside the button, so Go is held for
        // 1.5 s rather than tapped.
        Host.event("pointerPressed", go.boundLeft + 24, go.boundTop + 24);
        Thread.sleep(1500);
        Host.event("pointerReleased", go.boundLeft + 24, go.boundTop + 24);
        assertTrue("holding Go drives", game.player.turretSpeed > 0);
        Host.tap(Host.item(drive, '9'));
        Host.waitFor("aiming", () -> game.player.hasTurret && game.aimMenu.isAttached());
        Host.tap(Host.item(game.aimMenu, '0'));
        Host.waitFor("main menu", () -> Host.shows("Resume"));
    }
}
