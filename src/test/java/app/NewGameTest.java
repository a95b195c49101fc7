/*
 * Walks the New Game side menu. L cycles the level Easy, Medium, Hard and back to Easy, and B
 * returns to the main menu without starting a campaign. Choosing G then makes the player German on
 * mission 5, with the level left at Medium.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void levelCyclesBackChangesNothingAndASideStartsTheCampaign() throws Exception {
        App game = Host.start();
        Host.press('N');
        Host.waitFor("side menu", () -> Host.shows("Allied Ace") && Host.shows("German Ace") && Host.shows("Soviet Ace"));
        assertTrue(Host.shows("Level: Easy"));
        Host.press('L');
        Host.waitFor("medium", () -> Host.shows("Level: Medium"));
        Host.press('L');
        Host.waitFor("hard", () -> Host.shows("Level: Hard"));
        // Hard is difficulty 2, and Medium is checked as 1 at the end.
        assertEquals(2, game.difficulty);
        Host.press('L');
        Host.waitFor("easy", () -> Host.shows("Level: Easy"));
        Host.press('L');
        Host.waitFor("medium", () -> Host.shows("Level: Medium"));

        // Back is pressed with the level at Medium. The side keeps its start value 1 and the
        // mission stays 0.
        Host.press('B');
        Host.waitFor("main menu", () -> Host.shows("New Game") && !Host.shows("Allied Ace"));
        assertEquals("side unchanged", 1, game.side);
        assertEquals("no campaign yet", 0, game.mission);
        assertTrue("no Resume yet", !Host.shows("Resume"));

        Host.press('N');
        Host.waitFor("side menu", () -> Host.shows("German Ace"));
        Host.press('G');
        Host.waitFor("mission map", () -> !Host.shows("German Ace") && !Host.shows("New Game") && game.mapNode != null);
        assertEquals(2, game.side);
        assertEquals(5, game.mission);
        assertEquals(1, game.difficulty);
        // The player's turret must use the model found under the name Turret, compared with
        // equals.
        assertEquals("the German tank", app.gfx.Model.findModel("Turret"), game.player.turret.model);
    }
}
