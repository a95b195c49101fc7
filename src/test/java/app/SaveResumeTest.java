/*
 * Plays a German campaign at Medium for a moment, exits to save and checks each record word
 * against the tank. It then restarts the MIDlet and checks that Resume brings the German tank back
 * to the saved place with the saved fuel. The words read are 0 side, 1 mission, 2 level, 5 sound,
 * 7 armour, 8 fuel, 9 rounds, and 10 and 11 position.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveResumeTest {
    @Test
    public void aRestartedMidletOffersResumeAndCarriesOnFromTheSave() throws Exception {
        App game = Host.start();
        Host.press('N');
        Host.waitFor("side menu", () -> Host.shows("German Ace"));
        Host.press('L');
        Host.press('G');
        Host.waitFor("mission map", () -> !Host.shows("German Ace") && game.mapNode != null);
        Thread.sleep(1200);
        Host.press('5');
        Host.waitFor("battle", () -> game.player.isAttached() && game.renderer.isAttached());
        // Holding 2 for 1.5 s drives the tank forward before the save.
        Host.hold('2', 1500);
        Thread.sleep(1000);
        // Pressing 0 twice goes to the command list and then the main menu, as in ViewsTest.
        Host.press('0');
        Host.press('0');
        Host.waitFor("menu", () -> Host.shows("Resume"));
        Host.exit();

        byte[] saved = Host.record();
        assertEquals("side", 2, Host.word(saved, 0));
        assertEquals("mission", 5, Host.word(saved, 1));
        assertEquals("level", 1, Host.word(saved, 2));
        assertEquals("sound on", 0, Host.word(saved, 5));
        assertEquals("armour", game.player.stage, Host.word(saved, 7));
        // Fuel is compared as reloadTimer in whole units, with 15 fraction bits dropped.
        assertEquals("fuel", game.player.reloadTimer >> 15, Host.word(saved, 8));
        assertEquals("rounds", game.player.ammo, Host.word(saved, 9));
        assertEquals("place", game.player.posX >> 15, Host.word(saved, 10));
        assertEquals("place", game.player.posZ >> 15, Host.word(saved, 11));

        App next = Host.restart();
        assertTrue(Host.shows("Resume"));
        assertEquals(2, next.side);
        assertEquals(1, next.difficulty);
        Host.press('R');
        Host.waitFor("battle", () -> next.player != null && next.player.isAttached() && next.renderer.isAttached());
        assertEquals("the German tank", app.gfx.Model.findModel("Turret"), next.player.turret.model);
        // After resuming, the position may differ from the saved one by up to 2 whole units and
        // the fuel by up to 1.
        assertTrue("at the saved place", Math.abs((next.player.posX >> 15) - Host.word(saved, 10)) <= 2
                && Math.abs((next.player.posZ >> 15) - Host.word(saved, 11)) <= 2);
        assertEquals("the fuel left", Host.word(saved, 8), next.player.reloadTimer >> 15, 1);
    }
}
