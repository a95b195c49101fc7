/*
 * Checks the state right after Host.start: the mission map with its frame-42 background and the
 * main menu entries in order. It also checks that frame 42 is still loaded while frame 50 has been
 * freed, that music3 played, and the background colour on screen.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughTheHostAndReachesTheMissionMapWithTheMainMenu() throws Exception {
        App game = Host.start();
        assertNotNull("the mission map", game.mapNode);
        assertEquals("its background", 42, game.mapNode.firstChild.frameIndex);
        assertEquals("[New Game, Sound: On, Help, About, Unlock, Exit]",
                Host.texts().subList(Host.texts().indexOf("New Game"), Host.texts().size()).toString());
        // The sprite bank's private frames array is read by reflection, and slot 50 must be null.
        assertTrue("the logo was shown and released", game.sprites.getFrame(42) != null
                && ((Object[]) Host.field(game.sprites, "frames"))[50] == null);
        assertTrue("music3 was played", Host.sounds.contains("music3"));
        // the map background is drawn: its colour shows between the grid lines
        assertEquals(0xa8a078, Host.pixel(5, 5) & 0xf8f8f8);
    }
}
