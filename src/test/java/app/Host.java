package app;

import app.gfx.Node;
import app.gfx.TextLabel;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: starts ui.midp.Vmidlet in MicroEmulator's Headless host, as the program starts,
 * presses keys and taps on its DisplayCanvas, and reads the game's state and pixels.
 */
public class Host {
    static final int WAIT = 30000;
    static Canvas canvas;
    static App game;
    /** Every clip id the game asked the host to play, in order. */
    static final List<String> sounds = java.util.Collections.synchronizedList(new ArrayList<String>());

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet with Headless's arguments plus any device arguments, then waits for the main menu. */
    static App start(String... device) throws Exception {
        System.setProperty("java.awt.headless", "true");
        List<String> args = new ArrayList<String>();
        for (String a : device) {
            args.add(a);
        }
        args.add("--rms");
        args.add("memory");
        args.add("--appclassloader");
        args.add("system");
        args.add("ui.midp.Vmidlet");
        Headless.main(args.toArray(new String[0]));
        attach();
        waitFor("main menu", () -> shows("New Game"));
        return game;
    }

    /** Exit from the main menu: waits until the MIDlet has ended. */
    static void exit() throws Exception {
        press('E');
        waitFor("the MIDlet to end", () -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("ui.midp.Vmidlet"));
        waitFor("the game thread to end", () -> Boolean.FALSE.equals(field(canvas, "started")));
    }

    /** Starts the MIDlet again in the same emulator, which keeps its record stores. */
    static App restart() throws Exception {
        Object old = game;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("new game", () -> { attach(); return game != old; });
        waitFor("main menu", () -> shows("New Game"));
        return game;
    }

    private static void attach() throws Exception {
        waitFor("MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("ui.midp.Vmidlet"));
        canvas = (Canvas) field(MIDletBridge.getCurrentMIDlet(), "canvas");
        game = (App) field(canvas, "game");
        Field players = canvas.getClass().getDeclaredField("players");
        players.setAccessible(true);
        players.set(canvas, new Hashtable<Object, Object>() {
            public synchronized Object get(Object id) {
                sounds.add((String) id);
                return super.get(id);
            }
        });
    }

    static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object call(Object o, String name, Class<?>[] types, Object... args) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, types);
                m.setAccessible(true);
                return m.invoke(o, args);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void event(String name, int... xy) throws Exception {
        Class<?>[] types = new Class<?>[xy.length];
        Object[] args = new Object[xy.length];
        for (int i = 0; i < xy.length; i++) {
            types[i] = int.class;
            args[i] = xy[i];
        }
        call(canvas, name, types, args);
    }

    static void down(int key) throws Exception {
        event("keyPressed", key);
    }

    static void up(int key) throws Exception {
        event("keyReleased", key);
    }

    /** Presses and releases a key, as a user does. */
    static void press(int key) throws Exception {
        down(key);
        Thread.sleep(120);
        up(key);
        Thread.sleep(300);
    }

    /** Holds a key down for the given time. */
    static void hold(int key, int ms) throws Exception {
        down(key);
        Thread.sleep(ms);
        up(key);
    }

    /** The device's key code for a game action such as Canvas.UP. */
    static int action(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    static void tap(int x, int y) throws Exception {
        event("pointerPressed", x, y);
        Thread.sleep(150);
        event("pointerReleased", x, y);
        Thread.sleep(300);
    }

    /** Taps the middle of a shown node. */
    static void tap(Node n) throws Exception {
        tap(n.boundLeft + n.boundRight >> 1, n.boundTop + n.boundBottom >> 1);
    }

    /** The item of a menu that sends the key. */
    static Node item(app.gfx.Dialog menu, char key) {
        for (Node c = menu.firstChild; c != null; c = c.nextSibling) {
            if (c.code == key) {
                return c;
            }
        }
        return null;
    }

    static void drag(int x, int y, int toX, int toY) throws Exception {
        event("pointerPressed", x, y);
        for (int i = 1; i <= 5; i++) {
            Thread.sleep(60);
            event("pointerDragged", x + (toX - x) * i / 5, y + (toY - y) * i / 5);
        }
        event("pointerReleased", toX, toY);
        Thread.sleep(300);
    }

    static void waitFor(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + WAIT;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** The texts of every label shown in the game's display tree. */
    static List<String> texts() throws Exception {
        List<String> out = new ArrayList<String>();
        collect(game, out);
        return out;
    }

    private static void collect(Node n, List<String> out) throws Exception {
        for (Node c = n.firstChild; c != null; c = c.nextSibling) {
            if (c instanceof TextLabel && field(c, "text") != null) {
                out.add(((String) field(c, "text")).trim());
            }
            collect(c, out);
        }
    }

    /** The shown label whose text starts with the prefix, or null. */
    static TextLabel label(String prefix) throws Exception {
        return label(game, prefix);
    }

    private static TextLabel label(Node n, String prefix) throws Exception {
        for (Node c = n.firstChild; c != null; c = c.nextSibling) {
            if (c instanceof TextLabel && field(c, "text") != null && ((String) field(c, "text")).startsWith(prefix)) {
                return (TextLabel) c;
            }
            TextLabel found = label(c, prefix);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Whether the node is in the display tree. While the game sorts the scene's children by depth,
     * it unlinks and links them again, so one look from this thread may miss a node that stays.
     */
    static boolean attached(Node n) throws Exception {
        for (int i = 0; i < 5; i++) {
            if (n.isAttached()) {
                return true;
            }
            Thread.sleep(2);
        }
        return false;
    }

    /** Whether a shown label holds the text as one of its lines. */
    static boolean shows(String text) throws Exception {
        for (String t : texts()) {
            for (String line : t.split("\n")) {
                if (line.trim().equals(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The menu or panel the game shows on top: its last attached Dialog. */
    static app.gfx.Dialog menu() {
        app.gfx.Dialog found = null;
        for (Node c = game.firstChild; c != null; c = c.nextSibling) {
            if (c instanceof app.gfx.Dialog) {
                found = (app.gfx.Dialog) c;
            }
        }
        return found;
    }

    /** The key of the highlighted menu item. */
    static char selected() {
        return (char) menu().current.code;
    }

    static int pixel(int x, int y) {
        return game.pixels[y * game.width + x] & 0xffffff;
    }

    /** The game's record store "tankace" as the host stores it, or null when there is none. */
    static byte[] record() throws Exception {
        try {
            RecordStore r = RecordStore.openRecordStore("tankace", false);
            byte[] data = r.getRecord(1);
            r.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    static int word(byte[] data, int i) {
        return (data[2 * i] & 0xff) + ((data[2 * i + 1] & 0xff) << 8);
    }

    /** From the main menu, New Game and a side, then Fire on the mission map: waits for the battle. */
    static void startBattle(char side) throws Exception {
        press('N');
        waitFor("side menu", () -> shows("Allied Ace"));
        press(side);
        waitFor("mission map", () -> !shows("Allied Ace") && game.mapNode != null);
        Thread.sleep(1200);
        press('5');
        waitFor("battle", () -> game.player != null && game.player.isAttached() && game.renderer.isAttached());
    }
}
