/*
 * Checks that the MIDlet's pauseApp and the canvas's hideNotify freeze the battle, and that
 * startApp and showNotify let it run again. It then checks that destroyApp ends the game thread
 * and saves. The player tank's timer field is the clock watched throughout.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseTest {
    /**
     * After a 500 ms grace period, the timer must not change for a full second.
     */
    static void held(Tank tank, String by) throws Exception {
        Thread.sleep(500);
        int timer = tank.timer;
        Thread.sleep(1000);
        assertEquals(by + " holds the game", timer, tank.timer);
    }

    /**
     * Passes once the timer moves more than 500 past its value at the call.
     */
    static void goesOn(Tank tank, String by) throws Exception {
        int timer = tank.timer;
        Host.waitFor(by + " lets it go on", () -> tank.timer > timer + 500);
    }

    @Test
    public void pauseAndHideHoldTheGameStartAndShowLetItGoOnDestroyStopsIt() throws Exception {
        App game = Host.start();
        Host.startBattle('A');
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        Tank tank = game.player;
        goesOn(tank, "the battle");
        midlet.pauseApp();
        held(tank, "pauseApp");
        midlet.startApp();
        goesOn(tank, "startApp");
        // hideNotify and showNotify are canvas callbacks called here by reflection with no
        // arguments.
        Host.call(Host.canvas, "hideNotify", new Class<?>[0]);
        held(tank, "hideNotify");
        Host.call(Host.canvas, "showNotify", new Class<?>[0]);
        goesOn(tank, "showNotify");
        midlet.destroyApp(true);
        Host.waitFor("the game thread to end", () -> Boolean.FALSE.equals(Host.field(Host.canvas, "started")));
        // Word 10 of the record holds the tank's x place, as SaveResumeTest reads it, so a nonzero
        // value shows the battle state was written.
        assertTrue("saved on the way out", Host.word(Host.record(), 10) != 0);
    }
}
