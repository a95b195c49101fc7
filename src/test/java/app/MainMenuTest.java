/*
 * Drives the main menu with key presses through Host. Down and Up move the highlight and wrap at
 * both ends, and Fire opens the highlighted entry. Key 5 leaves Help, and Exit writes the record
 * store for the first time.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class MainMenuTest {
    @Test
    public void arrowsMoveTheHighlightFireAndFirstLettersSelectAndExitSavesAndEnds() throws Exception {
        App game = Host.start();
        assertEquals('N', Host.selected());
        Host.press(Host.action(Canvas.DOWN));
        assertEquals('S', Host.selected());
        Host.press(Host.action(Canvas.DOWN));
        Host.press(Host.action(Canvas.DOWN));
        Host.press(Host.action(Canvas.UP));
        assertEquals('H', Host.selected());
        // From H, the three Ups go to S, then N, then past the top to the last entry, E.
        Host.press(Host.action(Canvas.UP));
        Host.press(Host.action(Canvas.UP));
        Host.press(Host.action(Canvas.UP));
        assertEquals("Up from the top wraps to the bottom", 'E', Host.selected());

        // From E, three Downs wrap to N and then reach S and H, so Fire opens Help.
        Host.press(Host.action(Canvas.DOWN));
        Host.press(Host.action(Canvas.DOWN));
        Host.press(Host.action(Canvas.DOWN));
        Host.press(Host.action(Canvas.FIRE));
        Host.waitFor("help", () -> Host.shows("CONTROLS"));
        Host.press('5');
        Host.waitFor("main menu", () -> Host.shows("New Game") && !Host.shows("CONTROLS"));

        assertEquals("nothing is stored before Exit", null, Host.record());
        Host.exit();
        byte[] saved = Host.record();
        assertNotNull("Exit saves", saved);
        // Word 0 holds the side, and 1 is the value a fresh start has before any side is chosen.
        assertEquals("side", 1, Host.word(saved, 0));
        assertTrue("the day the store was made", Host.word(saved, 4) != 0);
    }
}
