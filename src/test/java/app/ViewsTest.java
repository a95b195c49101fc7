package app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class ViewsTest {
    @Test
    public void threeTogglesTheMapZeroShowsCommandsThenTheMenuAndStarTogglesTheList() throws Exception {
        App game = Host.start();
        Host.startBattle('A');
        Host.press('3');
        Host.waitFor("overhead map", () -> game.lightMap.isAttached() && !game.renderer.isAttached());
        Host.press('3');
        Host.waitFor("tank view", () -> game.renderer.isAttached() && !game.lightMap.isAttached());

        Host.press('0');
        Host.waitFor("commands and counters", () -> game.tankView && Host.shows("Go") && Host.shows("View") && game.hud.isAttached());
        Host.press('0');
        Host.waitFor("main menu", () -> Host.shows("Resume"));
        Host.press('R');
        Host.waitFor("the battle again", () -> !Host.shows("Resume") && game.driveMenu.isAttached());

        Host.press('*');
        Host.waitFor("list shown", () -> game.tankView);
        Host.press('*');
        Host.waitFor("list hidden", () -> !game.tankView);
        Host.press('*');
        Host.waitFor("list shown", () -> game.tankView);
        Host.waitFor("Aim highlighted", () -> Host.selected() == '9');
        Host.press(Host.action(Canvas.UP));
        Host.waitFor("View highlighted", () -> Host.selected() == '3');
        Host.press(Host.action(Canvas.FIRE));
        Host.waitFor("Fire runs it", () -> game.lightMap.isAttached());
        assertFalse(game.renderer.isAttached());
        assertTrue(Host.sounds.contains("stinger5"));
    }
}
