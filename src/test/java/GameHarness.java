import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

/**
 * Boots the real MIDlet once per test JVM in MicroEmulator's headless mode, on the system class
 * loader, so tests read GameMode's statics and send keys as the device does.
 */
final class GameHarness {
    /**
     * boot is synchronized, so test classes sharing the JVM start the MIDlet only once.
     */
    private static boolean booted;

    static synchronized void boot() {
        if (!booted) {
            // On the system class loader the tests see the same GameMode statics the MIDlet uses.
            Headless.main(new String[] {"--usesystemclassloader", "ProjectMain"});
            booted = true;
        }
        // Runs on every call, so a later caller also waits for the canvas.
        waitFor("the canvas to be shown", () -> GameMode.midlet != null && canvas() != null);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) {
        waitFor(what, condition, 20000);
    }

    static void waitFor(String what, Condition condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds()) {
            // The condition is checked first, so one that already holds passes even at the
            // deadline.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(5);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A press and release as a player makes it, held long enough for the loop to see it. */
    static void press(int key) {
        GameMode canvas = canvas();
        canvas.keyPressed(key);
        // Held 120 ms so that at least one loop tick sees the key down.
        sleep(120);
        canvas.keyReleased(key);
        sleep(80);
    }

    /** GameMode's loop lock: while it is held no tick or paint runs, so statics can be set. */
    static Object lock() {
        // lock is an instance field of the shown canvas.
        return field(GameMode.class, canvas(), "lock");
    }

    /** A field of type, of owner or static (owner null), read past its access. */
    static Object field(Class<?> type, Object owner, String name) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets a field of type, of owner or static (owner null), past its access. */
    static void set(Class<?> type, Object owner, String name, Object value) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts a new match the way the main menu's start item does (mode 5), with the first match's
     * automatic intro cut to introMs.
     */
    static void enterMatch(long introMs) {
        boot();
        // Mode 5 is excluded: a match that is already loading is not entered again.
        waitFor("a menu or the match", () -> GameMode.mode == 1 || GameMode.mode >= 4 && GameMode.mode != 5);
        set(GameMode.class, null, "durationMs", introMs);
        synchronized (lock()) {
            // Under the lock, so the mode change cannot interleave with a tick.
            GameMode.enterMode(5);
        }
    }

    /** enterMatch, then waits until the real match plays (phase 2). */
    static void startMatch(long introMs) {
        enterMatch(introMs);
        // The timeout grows with introMs, so a longer intro still finishes within the wait.
        waitFor("the match to play", () -> GameMode.mode == 6 && GameMode.introDone && IntroController.phase == 2,
                introMs + 30000);
    }

    static GameMode canvas() {
        return (GameMode) javax.microedition.lcdui.Display.getDisplay(GameMode.midlet).getCurrent();
    }
}
