/*
 * Checks text lookup, font drawing, the HUD text widths and the message box. Each check draws into
 * a 176 x 204 black image and reads the pixels back, after boot has loaded the texts and fonts and
 * reached mode 1. The tests run in name order, and the z test comes last because choosing exit
 * ends the game loop.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Texts, fonts and the message box the jobs rest on; last, the main menu's exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsRulesTest {
    @BeforeClass
    public static void start() {
        GameHarness.boot();
        GameHarness.waitFor("texts and fonts", () -> Options.loaded && GameMode.mode == 1);
    }

    /**
     * Fills the image black, so any drawn pixel reads as non-zero.
     */
    static Image black() {
        Image image = Image.createImage(176, 204);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 176, 204);
        return image;
    }

    /**
     * Drops the alpha byte so that colours compare as plain 0xRRGGBB.
     */
    static int[] pixels(Image image) {
        int[] rgb = new int[176 * 204];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 204);
        for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xFFFFFF;
        return rgb;
    }

    @Test
    public void aTextsByIdAndAnIdWithNoTextWritesNothing() {
        TextBuffer text = new TextBuffer(4, 4);
        // Id 324 with third argument 0 lays out five characters; with 14 it returns 0 and leaves
        // the buffer empty.
        assertEquals(5, Options.layoutText(text, 324, 0));
        assertEquals("GOAL!", string(text));
        assertEquals(0, Options.layoutText(text, 324, 14));
        assertEquals(0, text.length);
        // With -1 as the third argument, makeText returns the whole seven-character name.
        assertEquals("Ann Lee", string(Options.makeText("Ann Lee".getBytes(), 0, -1)));
    }

    static String string(TextBuffer text) {
        return new String(text.chars, 0, text.length);
    }

    @Test
    public void bFontsDrawInTheirColourAndAnchor1CentresOnX() {
        TextBuffer text = new TextBuffer(8, 4);
        Options.layoutText(text, 324, 0);
        Image image = black();
        // Font 3 with anchor 1 at x 88: all ink must be 0xFFE040, lie within one font height below
        // y 100, and have its leftmost and rightmost columns summing to within 3 of 176, which
        // centres it on 88.
        Options.drawText(image.getGraphics(), 88, 100, 0, text, 0, text.length, 3, 0, 1);
        int[] rgb = pixels(image);
        int left = 176, right = -1;
        for (int i = 0; i < rgb.length; i++) {
            if (rgb[i] == 0) continue;
            assertEquals(0xFFE040, rgb[i]);
            assertTrue(i / 176 >= 100 && i / 176 < 100 + Options.fontHeight(3));
            left = Math.min(left, i % 176);
            right = Math.max(right, i % 176);
        }
        assertTrue(right - left > 20 && Math.abs(left + right - 176) <= 3);
    }

    /** The HUD's fixed x (MatchRenderer): labels at 32 before scores at 53, the clock in 71..112, GK..FW centred on 19 before the name at 32, the name above the bar 12 rows down. */
    @Test
    public void bHudTextsFitTheirFixedPositions() {
        // In font 5, text drawn at each fixed x must end before the next one starts; for example,
        // WWW from 32 must stop by column 52, and MF with anchor 1 must stop before 32.
        assertTrue(inkRight("WWW", 32, 20) < 53 && inkRight("10", 53, 20) < 71);
        assertTrue(inkRight("100:00", 71, 20) < 113 && inkRight("MF", 19, 1) < 32);
        assertTrue(Options.fontHeight(5) <= 12);
    }

    /**
     * Returns the rightmost inked column of s drawn in font 5 at y 100, or -1 if nothing was
     * drawn.
     */
    static int inkRight(String s, int x, int anchor) {
        TextBuffer text = new TextBuffer(8, 4);
        text.append(s);
        Image image = black();
        Options.drawText(image.getGraphics(), x, 100, 0, text, 0, text.length, 5, 0, anchor);
        int[] rgb = pixels(image);
        int right = -1;
        for (int i = 0; i < rgb.length; i++) if (rgb[i] != 0) right = Math.max(right, i % 176);
        return right;
    }

    @Test
    public void cMessageBoxLaysOutPagesOfTwoLinesAndClosesInState5() {
        String[] texts = (String[]) GameHarness.field(Options.class, null, "texts");
        // Text 331 is replaced by a long string so that it fills more than one page, and is put
        // back in finally.
        String saved = texts[331];
        texts[331] = "ONE TWO THREE FOUR FIVE SIX SEVEN EIGHT NINE TEN ELEVEN TWELVE THIRTEEN FOURTEEN";
        try {
            synchronized (GameHarness.lock()) {
                // Menu 6 with text 331 and clipHeight 0: this draw only lays out, giving limit 4,
                // step 2 and progress 0.
                Options.setMenu(6);
                Options.menuValues[0] = 331;
                MatchRenderer.gameState = 0;
                MatchRenderer.clipHeight = 0;
                Image layout = black();
                Options.drawMenu(layout.getGraphics());
                assertArrayEquals("the layout pass draws nothing", pixels(black()), pixels(layout));
                assertEquals(4, Options.limit);
                assertEquals(2, Options.step);
                assertEquals(0, Options.progress);
                // The height is two font-0 lines plus 2 each, plus 8, centred vertically in 156
                // rows across the full 176 width.
                int height = 2 * (Options.fontHeight(0) + 2) + 8;
                assertArrayEquals(new int[] {0, (156 - height) / 2, 176, height}, Options.fieldHeights);

                // Once clipHeight equals the box height, the box draws; progress 2 shows the next
                // two lines, so the two pages differ.
                MatchRenderer.clipHeight = height;
                Image page1 = black();
                Options.drawMenu(page1.getGraphics());
                Options.progress = 2;
                Image page2 = black();
                Options.drawMenu(page2.getGraphics());
                assertFalse(java.util.Arrays.equals(pixels(page1), pixels(page2)));

                // Back in state 5 the box closes and the match gets nothing drawn over it.
                MatchRenderer.gameState = 5;
                MatchRenderer.messagePending = true;
                Image closed = black();
                Options.drawMenu(closed.getGraphics());
                // Two draws in state 5 close the box: choice goes to -1, messagePending is
                // cleared, and nothing is drawn.
                Options.drawMenu(closed.getGraphics());
                assertEquals(-1, Options.choice);
                assertFalse(MatchRenderer.messagePending);
                assertArrayEquals(pixels(black()), pixels(closed));
            }
        } finally {
            texts[331] = saved;
        }
    }

    @Test
    public void zExitFromTheMainMenuEndsTheMidlet() {
        synchronized (GameHarness.lock()) {
            // Enters the main menu under the lock; the loop's end shows as the static thread field
            // turning null.
            GameMode.enterMode(4);
        }
        // Up from the first item wraps to the last, exit.
        GameHarness.press(-1);
        assertEquals(3, Options.counters[1]);
        GameHarness.press(-5);
        // State 4: the loop calls ProjectMain.quit, then stops.
        GameHarness.waitFor("the loop to end", () -> GameHarness.field(GameMode.class, null, "thread") == null);
    }
}
