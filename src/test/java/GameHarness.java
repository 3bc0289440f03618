import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

/**
 * Boots the real MIDlet once per test JVM in MicroEmulator's headless mode, on the system class
 * loader, so tests read GameMode's statics and send keys as the device does.
 */
final class GameHarness {
    private static boolean booted;

    static synchronized void boot() {
        if (!booted) {
            Headless.main(new String[] {"--usesystemclassloader", "ProjectMain"});
            booted = true;
        }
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
        sleep(120);
        canvas.keyReleased(key);
        sleep(80);
    }

    static GameMode canvas() {
        return (GameMode) javax.microedition.lcdui.Display.getDisplay(GameMode.midlet).getCurrent();
    }
}
