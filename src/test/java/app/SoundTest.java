/*
 * Checks the sound setting. S toggles it from the main menu, and record word 5 stores it as 1 for
 * off and 0 for on. The setting survives a restart, and while it is off a battle with key presses
 * adds nothing to Host.sounds.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {
    @Test
    public void theChoiceIsSavedKeptAfterARestartAndSilencesTheClips() throws Exception {
        App game = Host.start();
        assertTrue(Host.sounds.contains("music3"));
        Host.press('S');
        Host.waitFor("sound off", () -> Host.shows("Sound: Off"));
        assertTrue(game.muted);
        assertEquals("saved", 1, Host.word(Host.record(), 5));
        Host.exit();

        // Clearing the list means the later toString sees only clips played after the restart.
        Host.sounds.clear();
        Host.restart();
        assertTrue("kept after a restart", Host.shows("Sound: Off"));
        Host.startBattle('A');
        Thread.sleep(500);
        // Keys 5 and 3 act in the battle. With sound off, no clip name may be added by them.
        Host.press('5');
        Host.press('3');
        Thread.sleep(500);
        assertEquals("no clip while off", "[]", Host.sounds.toString());

        Host.press('0');
        Host.press('0');
        Host.waitFor("menu", () -> Host.shows("Sound: Off"));
        Host.press('S');
        Host.waitFor("sound on", () -> Host.shows("Sound: On"));
        assertFalse(Host.game.muted);
        assertEquals(0, Host.word(Host.record(), 5));
    }
}
