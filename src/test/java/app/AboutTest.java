/*
 * Checks that key A replaces the main menu with the about panel, and that Fire closes it again, by
 * polling the label lines shown.
 */
package app;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class AboutTest {
    @Test
    public void showsThePanelWithItsLinesUntilAKey() throws Exception {
        Host.start();
        Host.press('A');
        Host.waitFor("about", () -> Host.shows("All rights reserved"));
        assertTrue(Host.shows("Copyright 2009") && !Host.shows("New Game"));
        Host.press(Host.action(Canvas.FIRE));
        Host.waitFor("main menu", () -> Host.shows("New Game") && !Host.shows("All rights reserved"));
    }
}
