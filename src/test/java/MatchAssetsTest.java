/*
 * Checks the match assets after the game has booted and all seven MatchRenderer.loadStage steps
 * have run once in the class setup, so every test reads the same loaded tables. Private renderer
 * and sheet fields are read through GameHarness.field, and the private getFrameIndex is called by
 * reflection. The tests compare the animation table with the per-frame ball records, paint kits
 * and a hand-built mirrored sheet into off-screen images and read the pixels back, and check the
 * pitch and team tables. The one test that patches animFrames restores it in a finally block,
 * because the other tests read the same state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The match stages on the shipped data: MatchRenderer.loadStage(0..6) loads the sheets, animations
 * and ball tables, and they, the pitch tables and the team tables fit the renderer and the contracts.
 */
public class MatchAssetsTest {
    @BeforeClass
    public static void loadStages() {
        // Waiting for mode 1 or later means start-up has got past mode 0 before the test thread
        // loads the stages itself.
        GameHarness.boot();
        GameHarness.waitFor("the start to finish", () -> GameMode.mode >= 1);
        // Stages 0 to 6 run once each, in order, and the tests assume all of them have completed.
        for (int stage = 0; stage < 7; stage++) {
            MatchRenderer.loadStage(stage);
        }
    }

    /**
     * Reads the private frameCount by reflection; the cast unboxes the Integer that the harness
     * returns.
     */
    static int frames(SpriteSheet sheet) throws Exception {
        return (Integer) GameHarness.field(SpriteSheet.class, sheet, "frameCount");
    }

    @Test
    public void stagesLoadEverySheetWithoutAFault() throws Exception {
        // GameMode.pending is expected to be back at 0 once all seven stages have run.
        assertEquals(0, GameMode.pending);
        SpriteSheet[][] players = (SpriteSheet[][]) GameHarness.field(MatchRenderer.class, null, "playerSprites");
        short[][] legs = (short[][]) GameHarness.field(MatchRenderer.class, null, "skinFrames");
        // Only poses 0 to 2 are checked, and each against its first sheet, players[pose][0].
        for (int pose = 0; pose < 3; pose++) {
            int n = frames(players[pose][0]);
            // A leg entry equal to the table's length draws no legs; the table covers every frame.
            assertEquals(n, legs[pose].length);
            for (int f = 0; f < n; f++) {
                assertEquals(n, legs[pose][f]);
            }
        }
        SpriteSheet[] legSheets = (SpriteSheet[]) GameHarness.field(MatchRenderer.class, null, "legSprites");
        assertNotNull(legSheets[0]);
        assertNotNull(legSheets[1]);
        // drawPointer paints cells 0..4 with palettes 0..5.
        SpriteSheet pointers = (SpriteSheet) GameHarness.field(MatchRenderer.class, null, "pointerSprite");
        assertEquals(5, frames(pointers));
        assertEquals(6, GameHarness.field(SpriteSheet.class, pointers, "paletteCount"));
        // Only card frames 1, 3 and 6 are required to have a non-empty cell.
        SpriteSheet cards = (SpriteSheet) GameHarness.field(MatchRenderer.class, null, "cardSprite");
        for (int f : new int[] {1, 3, 6}) {
            assertTrue(cards.cellWidth(f) > 0 && cards.cellHeight(f) > 0);
        }
        assertEquals(4, frames((SpriteSheet) GameHarness.field(MatchRenderer.class, null, "netSprite")));
        Image ball = (Image) GameHarness.field(MatchRenderer.class, null, "ballImage");
        assertTrue(ball.getWidth() >= 4 && ball.getHeight() >= 4);
    }

    @Test
    public void animationsAndBallTablesFollowTheContract() throws Exception {
        // Each row holds the pose expected in the low two bits of animInfo[a][1] and the loop
        // value expected in animInfo[a][2]; the table must list exactly six animations.
        int[][] expected = {{1, 1}, {1, 1}, {1, 0}, {2, 1}, {2, 1}, {1, 1}}; // pose, loops
        assertEquals(expected.length, MatchRenderer.animInfo.length);
        SpriteSheet[][] players = (SpriteSheet[][]) GameHarness.field(MatchRenderer.class, null, "playerSprites");
        byte[][] ballData = (byte[][]) GameHarness.field(MatchRenderer.class, null, "ballData");
        for (int a = 0; a < expected.length; a++) {
            byte[] info = MatchRenderer.animInfo[a];
            int pose = info[1] & 3;
            assertEquals("pose of anim " + a, expected[a][0], pose);
            assertEquals("loop of anim " + a, expected[a][1], info[2]);
            // info[6] must equal the length of each direction's frame list, and info[5] multiplies
            // a frame index into the counter that getFrameIndex reads; both must be at least 1.
            assertTrue(info[5] >= 1 && info[6] >= 1);
            for (int d = 0; d < 8; d++) {
                short[] seq = MatchRenderer.animFrames[a][d];
                assertEquals(info[6], seq.length);
                for (short frame : seq) {
                    assertTrue(frame >= 0 && frame < frames(players[pose][0]));
                    // The frame's ball record lies ahead of the feet in direction d (angle d * 32).
                    int[] r = record(ballData[pose], frame);
                    // A full turn is 256, so direction d sits at angle d * 32, and the difference
                    // is taken the short way round. For example, a record at angle 254 for
                    // direction 0 gives 254 & 255 = 254, then min(254, 2) = 2, which passes.
                    int diff = Math.abs(TrigMath.atan2(r[0], r[1]) - d * 32) & 255;
                    assertTrue("anim " + a + " dir " + d, Math.min(diff, 256 - diff) <= 2);
                    // The ball must sit more than 60 and less than 600 units from the feet, with a
                    // height dz of zero or more.
                    int dist = TrigMath.sqrt(r[0] * r[0] + r[1] * r[1]);
                    assertTrue(dist > 60 && dist < 600 && r[2] >= 0);
                }
            }
        }
    }

    @Test(timeout = 10000)
    public void aDirectionTooShortForTheFrameIsPassedOver() throws Exception {
        // getFrameIndex is private, so it is looked up by its int[] parameter and made accessible;
        // invoke passes the player array as its single argument and returns the frame boxed.
        java.lang.reflect.Method frameIndex = MatchRenderer.class.getDeclaredMethod("getFrameIndex", int[].class);
        frameIndex.setAccessible(true);
        // Finds the first animation with at least two frames per direction, so there is a last
        // frame that a one-entry list lacks.
        int a = 0;
        while (MatchRenderer.animInfo[a][6] < 2) a++;
        short[] stored = MatchRenderer.animFrames[a][1];
        int last = MatchRenderer.animInfo[a][6] - 1;
        // Only three slots are filled: 51 holds the animation, 17 an angle of 32 (direction 1),
        // and 50 the frame counter.
        int[] player = new int[64];
        player[51] = a;
        player[17] = 32;
        // The counter is last times the per-frame count, so it selects frame index last; for
        // example, with info[5] = 3 and four frames, it is 3 * 3 = 9.
        player[50] = last * MatchRenderer.animInfo[a][5];
        // Cutting direction 1 to its first frame puts index last out of its range.
        MatchRenderer.animFrames[a][1] = new short[] {stored[0]};
        try {
            // Direction 1 lacks the last frame, so the nearest direction that has it, 2, gives it.
            assertEquals((int) MatchRenderer.animFrames[a][2][last], frameIndex.invoke(null, player));
        } finally {
            // Puts the loaded list back so that later tests see unpatched animations.
            MatchRenderer.animFrames[a][1] = stored;
        }
    }

    /** The dx, dy, dz of the last record with this frame key. */
    static int[] record(byte[] data, int frame) {
        // found is overwritten on each match, so the last record with the key wins over earlier
        // ones.
        int[] found = null;
        // The first four bytes are a little-endian record count; only the top byte keeps its sign.
        int count = data[0] & 255 | (data[1] & 255) << 8 | (data[2] & 255) << 16 | data[3] << 24;
        // Records are 8 bytes each after the 4-byte count, so for example 10 records need exactly
        // 84 bytes.
        assertEquals(4 + count * 8, data.length);
        for (int j = 0; j < count; j++) {
            int o = 4 + j * 8;
            // Bytes 0 and 1 of a record are an unsigned little-endian frame key. Bytes 2 to 7 are
            // three little-endian 16-bit offsets, which the short casts sign-extend.
            if ((data[o] & 255 | (data[o + 1] & 255) << 8) == frame) {
                found = new int[] {(short) (data[o + 2] & 255 | data[o + 3] << 8),
                        (short) (data[o + 4] & 255 | data[o + 5] << 8), (short) (data[o + 6] & 255 | data[o + 7] << 8)};
            }
        }
        assertNotNull("no ball record for frame " + frame, found);
        return found;
    }

    @Test
    public void kitsShowInTheTeamColours() throws Exception {
        // The pose-1 outfield sheet paints frame 0 with the team as its fifth argument, onto a 24
        // x 25 image filled with a marker colour so that untouched pixels stay recognisable.
        SpriteSheet outfield = ((SpriteSheet[][]) GameHarness.field(MatchRenderer.class, null, "playerSprites"))[1][0];
        for (int team = 0; team < 2; team++) {
            Image image = Image.createImage(24, 25);
            Graphics g = image.getGraphics();
            g.setColor(0x123456);
            g.fillRect(0, 0, 24, 25);
            outfield.paint(g, 0, 0, 0, team, 0, 0);
            int[] px = new int[24 * 25];
            image.getRGB(px, 0, 24, 0, 0, 24, 25);
            // Frame 0 faces right; its cell sits at (6, 4): the shirt's lit edge at cell (4, 8),
            // the shorts at (4, 11); palette index 0 stays transparent.
            assertEquals(MatchRenderer.playerAttrs[team][0], px[12 * 24 + 10] & 0xFFFFFF);
            assertEquals(MatchRenderer.playerAttrs[team][2], px[15 * 24 + 10] & 0xFFFFFF);
            // The corner keeps the marker colour, so nothing was painted there.
            assertEquals(0x123456, px[0] & 0xFFFFFF);
        }
    }

    @Test
    public void aMirroredFrameKeepsItsAnchorHeight() {
        // Frame 0 and its mirror, frame 1, each draw one 2 x 2 module at offset 0 with anchor (0, 3).
        Object[][] fields = {{"data", new byte[] {0, 1, (byte) 0x81, 0, 3, 0, 3, 0, 0, 4, 4, 0, 0}},
                {"chunkOffsets", new int[] {0, 1, -1, 3, 7, 9, 11, -1, -1, -1}},
                {"chunkEntrySizes", new byte[] {2, 2, 2, 2, 2, 2, 2, 2, 2, 2}},
                {"frameModuleStart", new short[] {0, 0}}, {"images", new Image[][] {{Image.createImage(2, 2)}}},
                {"frameCount", 2}, {"paletteCount", 1}, {"imageCount", 1}};
        // The private fields are set by reflection from the table above, so paint runs on a
        // two-frame sheet backed by a single 2 x 2 image.
        SpriteSheet sheet = new SpriteSheet();
        for (Object[] f : fields) {
            GameHarness.set(SpriteSheet.class, sheet, (String) f[0], f[1]);
        }
        for (int frame = 0; frame < 2; frame++) {
            Image image = Image.createImage(20, 20);
            Graphics g = image.getGraphics();
            g.setColor(0x123456);
            g.fillRect(0, 0, 20, 20);
            sheet.paint(g, 10, 10, frame, 0, 0, 0);
            int[] column = new int[20];
            // Frame 0 is sampled at column 10 and the mirrored frame 1 at column 8, one column
            // taken from each frame's module.
            image.getRGB(column, 0, 1, frame == 0 ? 10 : 8, 0, 1, 20);
            // The module's top row is at 10 - 3 either way.
            assertEquals("frame " + frame, 0x123456, column[6] & 0xFFFFFF);
            assertTrue("frame " + frame, (column[7] & 0xFFFFFF) != 0x123456);
        }
    }

    @Test
    public void pitchTablesAreProjectedMarkings() {
        // The posts stand at x 7447 and 9495 on the goal lines y 0 and 32015; each, projected at
        // height 0, must match its x, y pair in netPositions.
        int[][] posts = {{7447, 0}, {9495, 0}, {7447, 32015}, {9495, 32015}};
        for (int j = 0; j < 4; j++) {
            MatchRenderer.projectToScreen(posts[j][0], posts[j][1], 0);
            assertEquals(MatchRenderer.screenPos[0], PitchData.netPositions[j * 2]);
            assertEquals(MatchRenderer.screenPos[1], PitchData.netPositions[j * 2 + 1]);
        }
        // The point (16942, 32015) must project to the fourth x, y pair of touchLines, entries 6
        // and 7.
        MatchRenderer.projectToScreen(16942, 32015, 0);
        assertEquals(MatchRenderer.screenPos[0], PitchData.touchLines[6]);
        assertEquals(MatchRenderer.screenPos[1], PitchData.touchLines[7]);
        // The table lengths are fixed: 14 ints for the touch and penalty lines, 8 for the centre,
        // goal, box and arc lines, and 20 for each arc table.
        assertEquals(14, PitchData.touchLines.length);
        assertEquals(14, PitchData.penaltyLines.length);
        for (int[] t : new int[][] {PitchData.centreLines, PitchData.goalLines, PitchData.boxLines, PitchData.arcLines}) {
            assertEquals(8, t.length);
        }
        for (int[] t : new int[][] {PitchData.arcSizes, PitchData.arcCentres, PitchData.arcAngles}) {
            assertEquals(20, t.length);
        }
    }

    @Test
    public void teamTablesFillWhatOptionsAndTheRendererRead() {
        // GameTables.init runs before Options.init, which must leave them as they are.
        boolean star = false;
        for (int t = 0; t < 2; t++) {
            assertTrue(Options.teamNames[t].length() > 0);
            // labelOffsets[t][1..11] hold one value per player, each in 0..3, and the first
            // player's value is 0.
            assertEquals(3, Options.scoreLabels[t].length);
            assertEquals(0, Options.labelOffsets[t][1]);
            for (int i = 0; i < 11; i++) {
                assertTrue(Options.glyphTables[t][i * 3].length > 0);
                // Glyph tables come in threes per player, i * 3 to i * 3 + 2; star turns true once
                // any team-0 player's third table has bit 8 in its first entry, and at least one
                // must.
                star |= t == 0 && (Options.glyphTables[t][i * 3 + 2][0] & 8) != 0;
                int label = Options.labelOffsets[t][i + 1];
                assertTrue(label >= 0 && label <= 3);
                // staminaMax is flat with 11 entries per team, so team 1 starts at index 11; each
                // value must lie in 1..5000.
                int stamina = Options.staminaMax[t * 11 + i];
                assertTrue(stamina > 0 && stamina <= 5000);
            }
            // The two teams' first kit colours must differ.
            assertTrue(MatchRenderer.playerAttrs[t][0] != MatchRenderer.playerAttrs[1 - t][0]);
        }
        assertTrue(star);
    }
}
