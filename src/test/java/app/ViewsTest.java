/*
 * Checks the battle's view keys. 3 swaps the 3D renderer for the overhead light map and back, and
 * 0 opens the command list with the counters and then the main menu. R resumes, and * toggles the
 * list, where Up and Fire run the View command. A second test builds an EdgeMap and re-initialises
 * it with more rows. It adds pairs of fill edges around repeated compactions and reads the fill
 * back on every row.
 */
package app;

import static org.junit.Assert.assertEquals;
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
        // The list opens with Aim, key 9, highlighted, and one Up moves to View, key 3.
        Host.waitFor("Aim highlighted", () -> Host.selected() == '9');
        Host.press(Host.action(Canvas.UP));
        Host.waitFor("View highlighted", () -> Host.selected() == '3');
        Host.press(Host.action(Canvas.FIRE));
        Host.waitFor("Fire runs it", () -> game.lightMap.isAttached());
        assertFalse(game.renderer.isAttached());
        // Running View through the list plays stinger5.
        assertTrue(Host.sounds.contains("stinger5"));
    }

    @Test
    public void theMapKeepsItsEdgesWhenSetUpTallerAndWhenCompactedAgainOrAddedToAfterwards() throws Exception {
        app.gfx.EdgeMap map = new app.gfx.EdgeMap();
        Class<?>[] four = {int.class, int.class, int.class, int.class};
        // initialize is called by reflection. The second call raises the second argument from 2 to
        // 4, the value that sets the 4 rows checked below, and keeps the others.
        Host.call(map, "initialize", four, 4, 2, 16, 8);
        Host.call(map, "initialize", four, 4, 4, 16, 8);
        // Edge ends are x,y in 15-bit fixed point. The left edge passes the value index as the
        // fifth argument and the right edge a 1 as the sixth. Row 3 passes index 1 directly, and
        // the loop below expects 1 on every row.
        map.addEdges(1 << 15, 0, 1 << 15, 3 << 15, map.valueIndex(5), 0); // fill 1 from x 1 to 3 on rows 0-2
        map.addEdges(3 << 15, 0, 3 << 15, 3 << 15, 0, 1);
        // Compacting twice in a row must keep the edges for rows 0 to 2.
        map.compact();
        map.compact();
        map.addEdges(1 << 15, 3 << 15, 1 << 15, 4 << 15, 1, 0); // and on row 3
        map.addEdges(3 << 15, 3 << 15, 3 << 15, 4 << 15, 0, 1);
        map.compact();
        for (int row = 0; row < 4; row++) {
            // 1 << 14 is x 0.5, left of the edge at x 1, while 2 << 15 is x 2, inside the fill.
            assertEquals("left of the fill, row " + row, 0, map.computeIndex(1 << 14, row << 15));
            assertEquals("in the fill, row " + row, 1, map.computeIndex(2 << 15, row << 15));
        }
    }
}
