package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.gfx.Body;
import app.gfx.Node;
import org.junit.Test;

public class HudRadarTest {
    @Test
    public void countersShowAndBlinkWhenLowTheRadarShowsTheEnemyAndTheTruckStaysBehindTheLicence() throws Exception {
        App game = Host.start();
        Host.startBattle('A');
        Host.waitFor("the counters", () -> game.hud.isAttached() && game.enemyLabel.getValue() == 5);
        assertEquals(10, game.roundsLabel.getValue());
        assertEquals(20, game.fuelLabel.getValue());
        assertEquals("locked: Armor 3", 3, game.armorLabel.getValue());
        assertTrue("a new value blinks", game.armorLabel.alpha > 16384 && game.enemyLabel.alpha > 16384);
        Host.waitFor("then settles", () -> game.armorLabel.alpha == 16384 && game.enemyLabel.alpha == 16384);
        Host.press('5');
        Host.waitFor("9 rounds", () -> game.roundsLabel.getValue() == 9);
        assertEquals("enough rounds stay steady", 16384, game.roundsLabel.alpha);

        Node radar = game.statusPanel;
        assertTrue(Host.attached(radar));
        assertEquals(45, radar.frameIndex);
        Node rival = radar.firstChild;
        Host.waitFor("the enemy on the radar", () -> rival.boundLeft > radar.boundLeft && rival.boundRight < radar.boundRight);
        assertEquals("enemy marker", 0xffffc0c0, rival.fillColor);

        for (Body b = game.camera.bodies; b != null; b = b.next) {
            assertFalse("no supply truck in the locked state", b instanceof ScoutTank);
        }
    }
}
