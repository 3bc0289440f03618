import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.TreeSet;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start, sound question, logos, main menu and pause menu, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuFlowTest {
    @BeforeClass
    public static void start() {
        GameHarness.boot();
    }

    /**
     * Reads a private field of the running canvas by reflection.
     */
    static Object gameField(String name) {
        return GameHarness.field(GameMode.class, GameHarness.canvas(), name);
    }

    /** Runs what the loop would, holding its lock so no tick or paint runs meanwhile. */
    static void locked(Runnable r) {
        synchronized (GameHarness.lock()) {
            r.run();
        }
    }

    static byte[] settings() {
        return ResourceLoader.readRecord("settings");
    }

    /**
     * Draws the loading panel at the given step with a limit of 16 and counts the pixels in row
     * 113 with the bar colour 0xFFE040; for example, step 8 of 16 gives 59 and step -2 gives none.
     */
    static int barPixels(int step) {
        Image image = Image.createImage(176, 204);
        Options.drawPanel(image.getGraphics(), step, 16);
        int[] row = new int[176];
        image.getRGB(row, 0, 176, 0, 113, 176, 1);
        int n = 0;
        for (int p : row) if ((p & 0xFFFFFF) == 0xFFE040) n++;
        return n;
    }

    @Test
    public void aLoadingPanelStepsThenTheSoundQuestion() {
        // Samples the private step every 2 ms for as long as mode 0 lasts; at least five distinct
        // steps must be seen, reaching 15 or more.
        TreeSet<Integer> steps = new TreeSet<>();
        while (GameMode.mode == 0) {
            steps.add((Integer) gameField("step"));
            GameHarness.sleep(2);
        }
        assertTrue("steps seen " + steps, steps.size() >= 5 && steps.last() >= 15);
        assertTrue(Options.loaded);
        GameHarness.waitFor("the sound question", () -> Options.choice == 1);
        // The bar follows step of limit.
        assertEquals(0, barPixels(-2));
        assertEquals(59, barPixels(8));
    }

    @Test
    public void bSoundAnswerIsSavedThenTheLogos() {
        GameHarness.waitFor("mode 1", () -> Options.choice == 1);
        // Key 56 moves to item 1 and -1 moves back to 0; 53 then confirms item 0, which must turn
        // sound on and save 1 in byte 0.
        GameHarness.press(56);
        assertEquals(1, Options.counters[1]);
        GameHarness.press(-1);
        assertEquals(0, Options.counters[1]);
        GameHarness.press(53);
        GameHarness.waitFor("the logos", () -> GameMode.mode == 2);
        assertTrue(SoundPlayer.isEnabled());
        assertEquals(1, settings()[0]);
    }

    @Test
    public void cThreeLogosOver3sEachThenTheLoadingPanelThenTheMainMenu() {
        long start = System.currentTimeMillis();
        TreeSet<Integer> logos = new TreeSet<>();
        // Samples every 20 ms while mode 2 lasts; logo indices 0, 1 and 2 must each appear, and
        // together they must take over 6 s.
        while (GameMode.mode == 2) {
            if (gameField("logoImage") != null) logos.add((Integer) gameField("logoIndex"));
            GameHarness.sleep(20);
        }
        assertEquals("[0, 1, 2]", logos.toString());
        assertTrue(System.currentTimeMillis() - start > 6000);
        GameHarness.waitFor("the main menu", () -> GameMode.mode == 4 && Options.choice == 4);
    }

    @Test
    public void dMainMenuTogglesSavedSettingsWrapsAndStartsAMatch() {
        GameHarness.waitFor("the main menu", () -> Options.choice == 4);
        // A paint whose drawing throws leaves the next ones drawing.
        locked(() -> {
            GameHarness.sleep(100);
            GameHarness.canvas().paint(null);
        });
        assertEquals(false, gameField("painting"));
        // -2 then -5 must turn sound off and save 0 in byte 0.
        GameHarness.press(-2);
        GameHarness.press(-5);
        assertEquals(false, SoundPlayer.isEnabled());
        assertEquals(0, settings()[0]);
        boolean vibrate = Options.vibrate;
        // 56 then 53 flip vibration, and byte 1 stores the new value as 1 or 0.
        GameHarness.press(56);
        GameHarness.press(53);
        assertEquals(!vibrate, Options.vibrate);
        assertEquals(vibrate ? 0 : 1, settings()[1]);
        // Down from the last item, exit, wraps to the first.
        GameHarness.press(-2);
        GameHarness.press(-2);
        assertEquals(0, Options.counters[1]);
        // Fire on item 0 after the wrap starts loading the match in mode 5.
        GameHarness.press(-5);
        GameHarness.waitFor("the match loading", () -> GameMode.mode == 5);
    }

    @Test
    public void eSettingsRecordIsReadBackAtTheNextStart() {
        // What the next start does: a fresh Options reads texts, fonts and the record again.
        locked(() -> {
            // Saves both settings as on, turns both off in memory, and clears loaded so that load
            // reads the record again; both must come back on.
            ResourceLoader.writeRecord("settings", new byte[] {1, 1}, 2);
            SoundPlayer.setEnabled(false);
            Options.vibrate = false;
            Options.loaded = false;
            Options.load();
        });
        assertTrue(SoundPlayer.isEnabled());
        assertTrue(Options.vibrate);
    }

    @Test
    public void fPauseMenuQuitsToTheMainMenuOrResumesTheSameMatch() {
        // In the pause menu, -2 then -5 quits to the main menu.
        locked(() -> GameMode.enterMode(7));
        GameHarness.waitFor("the pause menu", () -> Options.choice == 7);
        GameHarness.press(-2);
        GameHarness.press(-5);
        GameHarness.waitFor("the main menu", () -> GameMode.mode == 4 && Options.choice == 4);

        // Paused with a message box open: resuming goes back to it.
        locked(() -> {
            // Game state 5 with message 324 shown before pausing; fire on the first item must
            // return to mode 6 with Options on menu 6 showing text 324.
            MatchRenderer.gameState = 5;
            MatchRenderer.showMessage(324, 0);
            GameMode.enterMode(7);
        });
        GameHarness.waitFor("the pause menu", () -> Options.choice == 7);
        GameHarness.press(-5);
        GameHarness.waitFor("the match", () -> GameMode.mode == 6);
        assertEquals(6, Options.choice);
        assertEquals(324, Options.menuValues[0]);
    }
}
