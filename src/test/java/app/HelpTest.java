/*
 * Opens the help panel with H and checks its paging. Frames 34 and 40 mark more text below and
 * above, and frame 35 is the closing mark; 2 and Up page up, 8 and Down page down, and 5 returns
 * to the main menu.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.gfx.Node;
import app.gfx.TextLabel;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class HelpTest {
    /**
     * True when any direct child of the game shows the given sprite frame.
     */
    static boolean arrow(App game, int frame) {
        for (Node c = game.firstChild; c != null; c = c.nextSibling) {
            if (c.frameIndex == frame) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pagesDownAndUpWithArrowsWhereThereIsMoreAndFiveCloses() throws Exception {
        App game = Host.start();
        Host.press('H');
        Host.waitFor("help", () -> Host.label("CONTROLS") != null);
        TextLabel help = Host.label("CONTROLS");
        // The text is taller than the screen, so the rest of the test needs paging.
        assertTrue("wrapped into its panel", help.width <= 240 && help.getHeight() > game.height);
        assertTrue("the closing mark", arrow(game, 35));
        Host.waitFor("more below", () -> arrow(game, 34));
        assertFalse("nothing above", arrow(game, 40));
        int top = help.translateY;

        Host.press('2');
        assertEquals("nothing above the top", top, help.translateY);
        Host.press('8');
        Host.waitFor("paged down", () -> help.translateY < top && arrow(game, 40));
        // The distance of one page, used to check that a second Down moves exactly twice as far.
        int page = top - help.translateY;
        Host.press(Host.action(Canvas.DOWN));
        Host.waitFor("paged down again", () -> top - help.translateY == 2 * page);
        Host.press(Host.action(Canvas.UP));
        Host.press('2');
        Host.waitFor("back at the top", () -> help.translateY == top && !arrow(game, 40));
        Host.press('5');
        Host.waitFor("main menu", () -> Host.label("CONTROLS") == null && Host.shows("New Game"));
        assertFalse(arrow(game, 35) || arrow(game, 34));
    }
}
