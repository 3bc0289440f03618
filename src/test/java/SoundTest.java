/*
 * Drives the game end to end in MicroEmulator's headless runner. It starts the MIDlet, then reads
 * and writes the game's static fields through the MIDlet's own class loader, so the values are
 * those of the running game. Key presses go to the current canvas by reflectively calling its
 * keyPressed and keyReleased. After setting up the goal, it waits for SoundPlayer's track to
 * change and counts vibrations through a proxy around the emulated device.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * The game started in MicroEmulator's MIDlet class loader, as a phone loads its jar, loads
 * its tracks, plays the menu music after YES, and a goal plays track 2 and vibrates. The game's
 * statics are reached through that class loader.
 */
public class SoundTest {
    /**
     * Set once the MIDlet is running. Every helper that goes through type needs it first, because
     * Class.forName with a null loader would use the bootstrap loader.
     */
    private static ClassLoader loader;

    static Class<?> type(String name) {
        try {
            // Passing true runs the class's static initializer if the game has not yet done so.
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object get(String className, String name) {
        return GameHarness.field(type(className), null, name);
    }

    static void set(String className, String name, Object value) throws ReflectiveOperationException {
        // getDeclaredField only finds fields declared in that class itself, not inherited ones.
        Field f = type(className).getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object call(Object target, String name, int key) {
        try {
            // The runtime class must declare the method itself with one int parameter; a method
            // only inherited from a superclass is not found here.
            Method m = target.getClass().getDeclaredMethod(name, int.class);
            m.setAccessible(true);
            return m.invoke(target, key);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object canvas() {
        return javax.microedition.lcdui.Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /**
     * The pauses give the game's own thread time to see the key held down and then released.
     */
    static void press(int key) {
        call(canvas(), "keyPressed", key);
        GameHarness.sleep(120);
        call(canvas(), "keyReleased", key);
        GameHarness.sleep(80);
    }

    static int mode() {
        return (Integer) get("GameMode", "mode");
    }

    @Test
    public void tracksLoadYesPlaysTheMenuMusicAndAGoalPlaysTrack2AndVibrates() throws Exception {
        Headless.main(new String[] {"--appclasspath", "target/classes", "ProjectMain"});
        GameHarness.waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("ProjectMain"));
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        GameHarness.waitFor("the sound question", () -> mode() == 1 && (Integer) get("Options", "choice") == 1);
        for (Object path : (String[]) get("SoundPlayer", "trackPaths")) assertNotNull("a track loads", path);
        // 53 is the MIDP key code for the numeric 5 key.
        press(53);
        GameHarness.waitFor("the main menu", () -> mode() == 4 && (Integer) get("Options", "choice") == 4, 30000);
        GameHarness.waitFor("track 0 to play", () -> (Integer) get("SoundPlayer", "currentTrack") == 0);
        assertEquals(true, get("SoundPlayer", "playing"));

        press(-2);
        press(-2);
        // Presses only when the option is off, so one press leaves vibrate on either way.
        if (!(Boolean) get("Options", "vibrate")) press(-5);
        assertEquals(true, get("Options", "vibrate"));
        set("GameMode", "durationMs", 0L);
        press(-1);
        press(-1);
        press(-5);
        GameHarness.waitFor("the match to play", () -> mode() == 6 && (Boolean) get("GameMode", "introDone")
                && (Integer) get("IntroController", "phase") == 2, 30000);

        Device device = DeviceFactory.getDevice();
        AtomicInteger vibrations = new AtomicInteger();
        // Every call is forwarded to the original device, and calls to vibrate are counted.
        // Unwrapping InvocationTargetException rethrows the device's own exception rather than the
        // reflective wrapper.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) vibrations.incrementAndGet();
                    try {
                        return method.invoke(device, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
        // Holding the canvas's lock keeps game code that synchronizes on the same object from
        // running between these writes.
        synchronized (GameHarness.field(canvas().getClass(), canvas(), "lock")) {
            int[][][] players = (int[][][]) get("DataTable", "players");
            set("DataTable", "ball", null);
            set("DataTable", "lastBall", players[0][9]);
            int[] s = (int[]) get("DataTable", "state");
            // These writes change the shared state array in place.
            s[0] = 8000; s[1] = 31950; s[2] = 0; s[4] = 0; s[5] = 150; s[6] = 0;
        }
        // The goal must start track 2 within ten seconds.
        GameHarness.waitFor("the goal's track", () -> (Integer) get("SoundPlayer", "currentTrack") == 2, 10000);
        assertEquals(1, ((short[][]) get("DataTable", "teamFlags"))[0][6]);
        assertTrue("a vibration reached the device", vibrations.get() > 0);
    }
}
