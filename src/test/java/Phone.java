/*
 * Boots MainMid in MicroEmulator without a window and drives it the way a phone would. Key codes
 * go in through the emulator's display access, and results are read from GameCanvas fields by
 * reflection. start must come first, because it sets the shared game that every other helper
 * reads. key is the only way input enters, and it blocks until the game has taken the key, so a
 * test can assert right after it.
 */
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MainMid in MicroEmulator headless (one game a JVM) and drives it as the phone does: key
 * codes through the emulator's display, results read from the canvas's fields.
 */
class Phone {
    /**
     * Set by start and read by every helper.
     */
    static GameCanvas game;

    /** Starts the MIDlet and waits for the main menu. */
    static GameCanvas start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // Record stores are kept in memory, so each run begins with no save.
        Headless.main(new String[] {"--rms", "memory", "--quit", "--appclassloader", "system", "MainMid"});
        // The canvas is taken only once the current MIDlet shows a GameCanvas; screen 1 is the
        // main menu.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas);
        game = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        waitScreen(1);
        return game;
    }

    /** Starts and picks "new game" (the first entry without a save). */
    static GameCanvas newGame() throws Exception {
        start();
        key(-5);
        waitScreen(5);
        return game;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Presses and releases a key, then waits until the game has used it: the key is spent, a
     * step's sway is over and no change of screen is pending.
     */
    static void key(int code) throws Exception {
        // A key that lands in the game between handleInput and the sway of an input frame is
        // lost, so keys go two frames after one.
        waitFor(() -> num("screen") != 5 || num("tick") % 5 == 2);
        display().keyPressed(code);
        display().keyReleased(code);
        // The emulator queues key events; a call queued after them runs once they are handled.
        CountDownLatch handled = new CountDownLatch(1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(handled::countDown);
        handled.await();
        // keyCode -9 means no key is pending. During a wave the sway is not waited on. Equal
        // screen and nextScreen mean no change of screen is pending.
        waitFor(() -> num("keyCode") == -9 && (game.bobStep == 0 || game.waves.active)
                && get("screen").equals(get("nextScreen")));
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
        }
    }

    /** Steps forward n times. */
    static void walk(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            key(-1);
        }
    }

    /** Opens the items screen, picks the last entry (wrapping left from the first) and uses it. */
    static void useLastItem() throws Exception {
        // 35 is #, which opens the items; left from entry 0 wraps to the last entry; select uses
        // it; the right soft key closes.
        keys(35, -3, -5, -7);
    }

    /** Hits the first enemy on screen, by the digit it carries. */
    static void hitEnemy() throws Exception {
        WaveManager waves = game.waves;
        for (int slot = 0; slot < 3; slot++) {
            // A slot counts only when it is in use and holds a digit of 0 or more; 48 plus that
            // digit is its key.
            if (waves.inUse[slot] && waves.slotId[slot] >= 0) {
                key(48 + waves.slotId[slot]);
                return;
            }
        }
        // When no slot qualifies, the short sleep keeps the callers' loops from spinning.
        Thread.sleep(20);
    }

    static void waitScreen(int screen) throws Exception {
        // Both fields are bytes, so both are unboxed as Byte.
        waitFor(() -> ((Byte) get("screen")) == screen && ((Byte) get("nextScreen")) == screen);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // After two minutes the test fails with "timed out".
        long end = System.currentTimeMillis() + 120000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static Field field(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object get(String name) throws Exception {
        return field(name).get(game);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(game, value);
    }

    /** A byte or int field as a number. */
    static int num(String name) throws Exception {
        // Number covers both Byte and Integer fields.
        return ((Number) get(name)).intValue();
    }

    /** From a new game's start: the first zone, (3,6) on map 0. */
    static void toFirstZone() throws Exception {
        // From (1,3) facing 1, two steps reach (3,3), a right turn faces 2, and three steps reach
        // (3,6).
        walk(2);
        key(-4);
        walk(3);
    }

    static byte[][] map() throws Exception {
        return (byte[][]) get("map");
    }

    static int x() throws Exception {
        return num("playerX");
    }

    static int y() throws Exception {
        return num("playerY");
    }
}
