/*
 * Checks the unlock screen. It shows the prompt and PIN and reports the purchase address through
 * an emulator message, which a listener collects. It takes up to six digits, edited with the
 * arrows, and on Fire stores the low 16 bits of the key and shows the mismatch warning. The game
 * stays locked afterwards.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.gfx.TextLabel;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.microemu.app.ui.Message;

public class UnlockTest {
    /**
     * Rebuilds the typed text from the label's private chars and length fields. chars holds the
     * text last character first, including the trailing cursor, so the loop reads from length - 1
     * down to 0.
     */
    static String key() throws Exception {
        TextLabel input = Host.label("Enter key:");
        byte[] chars = (byte[]) Host.field(input, "chars");
        StringBuilder s = new StringBuilder();
        for (int i = (Integer) Host.field(input, "length") - 1; i >= 0; i--) {
            s.append((char) chars[i]);
        }
        return s.toString();
    }

    @Test
    public void opensThePurchaseAddressTakesDigitsAndArrowsAndStaysLocked() throws Exception {
        List<String> messages = new ArrayList<String>();
        Message.addListener((level, title, text, error) -> messages.add(title + text));
        App game = Host.start();
        Host.press('U');
        Host.waitFor("unlock screen", () -> Host.shows("Buy key to unlock") && Host.shows("PIN: J2ME"));
        Host.waitFor("the purchase address", () -> messages.toString().contains("http://www.shop.example/tank/mwap"));

        for (char c : "123456".toCharArray()) {
            Host.press(c);
        }
        assertEquals("123456_", key());
        // Up raises the last digit by one, so 6 becomes 7.
        Host.press(Host.action(Canvas.UP));
        assertEquals("Up turns the last digit", "123457_", key());
        Host.press(Host.action(Canvas.LEFT));
        assertEquals("Left deletes it", "12345_", key());
        Host.press(Host.action(Canvas.RIGHT));
        // Right appends a 0, and Down from 0 wraps to 9.
        Host.press(Host.action(Canvas.DOWN));
        assertEquals("Right adds a 0, Down turns it to 9", "123459_", key());
        Host.press('7');
        // A seventh digit pushes out the first, so 123459 followed by 7 becomes 234597.
        assertEquals("at most six digits", "234597_", key());
        Host.press(Host.action(Canvas.FIRE));
        Host.waitFor("the warning", () -> Host.shows("The key and PIN") && Host.shows("do not agree."));
        // 234597 needs more than 16 bits, so word 6 holds 234597 & 0xffff = 234597 - 196608 =
        // 37989.
        assertEquals("the key is stored", 234597 & 0xffff, Host.word(Host.record(), 6));
        Host.press('5');
        Host.waitFor("main menu", () -> Host.shows("New Game"));
        assertTrue("still locked", Host.shows("Unlock") && (Boolean) Host.call(game, "isLocked", new Class<?>[0]));

        Host.press('U');
        Host.waitFor("unlock screen", () -> Host.shows("Buy key to unlock"));
        Host.press('9');
        Host.press(Host.action(Canvas.FIRE));
        Host.waitFor("the warning", () -> Host.shows("The key and PIN"));
        // A one-digit key is not stored, so word 6 keeps 37989.
        assertEquals("one digit stores nothing", 234597 & 0xffff, Host.word(Host.record(), 6));
    }
}
