/*
 * Boots the MIDlet inside this JVM through MicroEmulator's headless runner, then lets tests drive
 * it step by step. start launches the emulator only while MainClass.instance is null, so every
 * test class shares one running MIDlet, and it then polls until both the MIDlet and the canvas
 * instance exist. stopLoop must come before tickUntil or a reflective call to "tick", or the
 * canvas's own thread would tick at the same time as the test. get, set and call reach private
 * members by name through reflection and setAccessible, and they search only the members declared
 * on the target's own class.
 */
package Elvetec.Fight;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

/**
 * Test helper: starts the MIDlet once in MicroEmulator's headless host, in this process, and
 * reaches the members of the game that the tests drive.
 */
final class Emulator {
    /**
     * A polled check whose holds may throw, so lambdas that read fields by reflection can be
     * passed to waitFor and tickUntil.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    static void start() throws Exception {
        if (MainClass.instance == null) {
            org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "Elvetec.Fight.MainClass"});
        }
        // Runs even when the emulator was launched earlier, so every caller returns only once both
        // static instances are set.
        waitFor(() -> MainClass.instance != null && FightCanvas.instance != null);
    }

    static void waitFor(Condition condition) throws Exception {
        // Polls every 5 ms for up to 10 seconds, and the condition is tested before the deadline
        // on each pass.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
        }
    }

    static Displayable current() {
        return Display.getDisplay(MainClass.instance).getCurrent();
    }

    /** Ends the canvas's own 125 ms loop, so that the test ticks it alone. */
    static void stopLoop(FightCanvas canvas) throws Exception {
        // Clearing the static flag affects every canvas, not just this one; join then blocks until
        // that thread has finished.
        FightCanvas.looping = false;
        ((Thread) get(canvas, "gameThread")).join();
        // callSerially queues the lambda behind serial calls already posted, so once it has run,
        // none of those can still tick or repaint alongside the test.
        final boolean[] drained = {false};
        Display.getDisplay(MainClass.instance).callSerially(() -> drained[0] = true);
        waitFor(() -> drained[0]);
    }

    /** Ticks the canvas until the condition holds, at most limit times. */
    static void tickUntil(FightCanvas canvas, int limit, Condition condition) throws Exception {
        // The condition is tested before each tick, so a limit of 5 allows exactly 5 ticks, and a
        // condition already true ticks nothing.
        for (int i = 0; !condition.holds(); i++) {
            if (i == limit) {
                throw new AssertionError("not reached in " + limit + " ticks");
            }
            call(canvas, "tick");
        }
    }

    static int gameState(FightCanvas canvas) throws Exception {
        return ((Byte) get(canvas, "gameState")).intValue();
    }

    /** Record 1 of "HighScore", as saveHighScore writes it. */
    static DataInputStream savedRecord() throws Exception {
        // Opening without create fails if the game has never saved; the store is closed before the
        // bytes are parsed.
        RecordStore store = RecordStore.openRecordStore("HighScore", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(record));
    }

    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        // Matches by name and argument count only; among same-count overloads, whichever
        // getDeclaredMethods lists first is invoked, and exceptions from it arrive wrapped in
        // InvocationTargetException.
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Object target, String name) throws Exception {
        // Fields of superclasses are not found, only those declared on the runtime class itself.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
