/*
 * Checks the mission map shown after choosing a side. It verifies the city names, the grid lines,
 * the front markers counted against App.mapData, the blinking front marker and the scrolling
 * orders text. It then checks that 0 opens and closes the menu and 5 starts the battle.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.gfx.Node;
import app.gfx.TextLabel;
import org.junit.Test;

public class MissionMapTest {
    /**
     * Counts nodes with the given frame anywhere below n, depth first through firstChild and
     * nextSibling. The node n itself is not counted.
     */
    static int count(Node n, int frame) {
        int k = 0;
        for (Node c = n.firstChild; c != null; c = c.nextSibling) {
            k += (c.frameIndex == frame ? 1 : 0) + count(c, frame);
        }
        return k;
    }

    /**
     * Finds the orders label by its exact text through Host. It returns null while the map does
     * not show it.
     */
    static TextLabel orders(App game) throws Exception {
        return Host.label("ORDERS FROM ALLIED HQ... ADVANCE EAST");
    }

    @Test
    public void showsGridCitiesMarkersAndOrdersThenFireStartsTheBattle() throws Exception {
        App game = Host.start();
        Host.press('N');
        Host.waitFor("side menu", () -> Host.shows("Allied Ace"));
        Host.press('A');
        Host.waitFor("orders", () -> orders(game) != null);
        Node map = game.mapNode;
        assertTrue(Host.shows("Berlin") && Host.shows("Moscow") && Host.shows("London"));
        int lines = 0;
        for (Node c = map.firstChild; c != null; c = c.nextSibling) {
            // Grid lines are the map's direct children filled with the translucent white
            // 0x40ffffff.
            lines += c.fillColor == 0x40ffffff ? 1 : 0;
        }
        assertEquals("16 columns and 12 rows", 16 + 11, lines);
        int fronts = 0;
        // All 192 cells of App.mapData are scanned. The sign is dropped, so both 5 and -5, and 6
        // and -6, count as fronts.
        for (int i = 0; i < 192; i++) {
            int cell = Math.abs(App.mapData[i]);
            fronts += cell == 5 || cell == 6 ? 1 : 0;
        }
        // Frames 30, 31 and 32 are the marker frames. Three of them are fixed, plus one for each
        // front cell.
        assertEquals("the fixed markers and both sides' fronts of mission 5", 3 + fronts, count(map, 30) + count(map, 31) + count(map, 32));

        int x = orders(game).translateX;
        int[] alpha = new int[2];
        Node marker = null;
        for (Node c = map.firstChild; c != null; c = c.nextSibling) {
            // Translations carry 15 fraction bits. Whole position 40,120 is column 2, row 6 when
            // cells are 20 pixels wide: 2 * 20 = 40 and 6 * 20 = 120.
            if (c.frameIndex == 30 && (c.translateX >> 15) == 40 && (c.translateY >> 15) == 120) {
                marker = c;
            }
        }
        assertNotNull("the Allied front at column 2, row 6", marker);
        alpha[0] = marker.alpha;
        // Two alpha reads 300 ms apart must differ. The orders label's x, taken before the wait,
        // must have decreased by then.
        Thread.sleep(300);
        alpha[1] = marker.alpha;
        assertNotEquals("the front marker blinks", alpha[0], alpha[1]);
        assertTrue("the orders scroll left", orders(game).translateX < x);

        Host.press('0');
        Host.waitFor("menu", () -> Host.shows("Resume"));
        Host.press('0');
        Host.waitFor("map again", () -> !Host.shows("Resume") && orders(game) != null);
        Host.press('5');
        Host.waitFor("battle", () -> game.player.isAttached() && game.renderer.isAttached());
    }
}
