/*
 * Checks the battle HUD in two ways. A TextLabel given a number must paint exactly like one given
 * the same digits as text. A started battle must show the counters, blink changed values, place
 * the enemy marker inside the radar and have no supply truck while the game is locked. The first
 * test loads the font through a proxy ResourceSource that reads class-path resources, because
 * TextLabel needs a default font before either label can paint.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.gfx.BitmapFont;
import app.gfx.Body;
import app.gfx.Node;
import app.gfx.ResourceSource;
import app.gfx.TextLabel;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import org.junit.Test;

public class HudRadarTest {
    /** Paints the label alone on a grey panel faded to half. */
    static int[] paint(TextLabel label) throws Exception {
        Node panel = new Node();
        panel.setAlpha(16384);
        panel.appendChild(label);
        label.updateBounds(0, 0, 32768);
        int[] pixels = new int[40 * 20];
        Arrays.fill(pixels, 0x808080);
        Class<?>[] types = {int[].class, int.class, int.class, int.class, int.class, int.class, int.class};
        // paintChildren is reached by reflection through Host.call. The arguments are the 40x20
        // buffer, its width and height, then a clip from 0,0 to 40,20.
        Host.call(panel, "paintChildren", types, pixels, 40, 20, 0, 0, 40, 20);
        return pixels;
    }

    @Test
    public void aCounterWithoutTextDrawsItsDigitsAsTextIsDrawnInItsPanelsFade() throws Exception {
        BitmapFont font = new BitmapFont();
        // The proxy answers every ResourceSource call by opening its first argument as a resource
        // beside this class, so load reads f10.bin from the test class path.
        font.load((ResourceSource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ResourceSource.class},
                (p, m, a) -> getClass().getResourceAsStream((String) a[0])), "f10.bin");
        TextLabel.setDefaultFont(font);
        TextLabel counter = new TextLabel();
        counter.setCapacity(2);
        counter.setValue(42);
        // Each label is painted by the same helper onto a fresh grey buffer, so a difference can
        // only come from how 42 becomes glyphs in the two labels.
        assertArrayEquals(paint(new TextLabel("42")), paint(counter));
    }

    @Test
    public void countersShowAndBlinkWhenLowTheRadarShowsTheEnemyAndTheTruckStaysBehindTheLicence() throws Exception {
        App game = Host.start();
        Host.startBattle('A');
        Host.waitFor("the counters", () -> game.hud.isAttached() && game.enemyLabel.getValue() == 5);
        assertEquals(10, game.roundsLabel.getValue());
        assertEquals(20, game.fuelLabel.getValue());
        assertEquals("locked: Armor 3", 3, game.armorLabel.getValue());
        // An alpha above 16384, the half level both labels settle at, means the label is still
        // blinking after its value changed.
        assertTrue("a new value blinks", game.armorLabel.alpha > 16384 && game.enemyLabel.alpha > 16384);
        Host.waitFor("then settles", () -> game.armorLabel.alpha == 16384 && game.enemyLabel.alpha == 16384);
        Host.press('5');
        Host.waitFor("9 rounds", () -> game.roundsLabel.getValue() == 9);
        assertEquals("enough rounds stay steady", 16384, game.roundsLabel.alpha);

        Node radar = game.statusPanel;
        assertTrue(Host.attached(radar));
        assertEquals(45, radar.frameIndex);
        Node rival = radar.firstChild;
        // The radar's first child is taken as the rival marker, and its bounds must lie strictly
        // inside the radar's bounds.
        Host.waitFor("the enemy on the radar", () -> rival.boundLeft > radar.boundLeft && rival.boundRight < radar.boundRight);
        assertEquals("enemy marker", 0xffffc0c0, rival.fillColor);

        // Walks the camera's singly linked body list through next until null.
        for (Body b = game.camera.bodies; b != null; b = b.next) {
            assertFalse("no supply truck in the locked state", b instanceof SupplyTruck);
        }
    }
}
