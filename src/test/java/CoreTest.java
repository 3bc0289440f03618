import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The tables and rules the start loads: trig tables, the resource index and the range timer. */
public class CoreTest {
    @BeforeClass
    public static void start() {
        GameHarness.boot();
    }

    @Test
    public void sineTableHoldsAFullWave() {
        assertEquals(0, TrigMath.sinTable[0]);
        // 65536 is 1.0; index 32 is 45 degrees, and 65536 * 0.7071 rounds to 46341.
        assertEquals(46341, TrigMath.sinTable[32]);
        assertEquals(65536, TrigMath.sinTable[64]);
        // The wave is symmetric about its peak at index 64.
        assertEquals(TrigMath.sinTable[63], TrigMath.sinTable[65]);
        assertEquals(-65536, TrigMath.sinTable[192]);
    }

    @Test
    public void atan2GivesTheAngleOnAllEightOctants() {
        // Angle 0 points along +y and 64 along +x; one step of the table is 1.4 degrees.
        int[][] vectors = {{1, 2}, {2, 1}, {2, -1}, {1, -2}, {-1, -2}, {-2, -1}, {-2, 1}, {-1, 2},
                           {0, 5}, {5, 0}, {0, -5}, {-5, 0}, {3, 3}, {3, -3}, {-3, -3}, {-3, 3}, {100, 7}};
        for (int[] v : vectors) {
            // Converts radians into 256 steps a circle; & 255 wraps negatives, so -64 becomes 192.
            int expected = (int) Math.round(Math.atan2(v[0], v[1]) * 128 / Math.PI) & 255;
            int actual = TrigMath.atan2(v[0], v[1]);
            int diff = Math.abs(expected - actual);
            // Differences are measured round the circle, so 255 against 0 counts as 1.
            assertTrue("atan2(" + v[0] + ", " + v[1] + ") = " + actual + ", expected " + expected, Math.min(diff, 256 - diff) <= 1);
        }
    }

    @Test
    public void sqrtRoundsDownAndAnswersOneBelowOne() {
        assertEquals(3, TrigMath.sqrt(10));
        assertEquals(100, TrigMath.sqrt(10000));
        assertEquals(1, TrigMath.sqrt(0));
    }

    @Test
    public void findLengthReadsTheShippedIndexByPrefix() {
        assertEquals(128, ResourceLoader.findLength("/sintab.bin"));
        // Entries match any name they start, case-insensitively; each line ends in CR LF.
        assertEquals(128, ResourceLoader.findLength("/SINTAB.BIN.old"));
        assertEquals(-1, ResourceLoader.findLength("/missing.bin"));
    }

    @Test(timeout = 10000)
    public void everyIndexEntryGivesItsResourceSize() throws java.io.IOException {
        // A length past a file's end reads the file, then leaves the rest zero.
        byte[] longer = ResourceLoader.readBytes("/sintab.bin", 130);
        // Bytes 128 and 129 lie past the 128-byte file.
        assertEquals(0, longer[128] | longer[129]);
        String index = new String(CoreTest.class.getResourceAsStream("/flen.txt").readAllBytes(), "ISO-8859-1");
        // flen.txt has one "name length" entry per CR LF line.
        for (String line : index.split("\r\n")) {
            String name = line.substring(0, line.indexOf(' '));
            int size = CoreTest.class.getResourceAsStream(name).readAllBytes().length;
            assertEquals(name, size, ResourceLoader.findLength(name));
        }
    }

    @Test
    public void initAllSeedsTheRandomSequence() {
        // Holding the loop lock stops a tick from drawing random numbers while the seed is reset.
        synchronized (GameHarness.lock()) {
            // Clearing initialized makes initAll run its setup again.
            GameHarness.set(TrigMath.class, null, "initialized", false);
            GameHarness.set(TrigMath.class, null, "randomSeed", 0L);
            TrigMath.initAll();
        }
        // Left at zero, the seed would give every run the same sequence.
        assertTrue(0L != (Long) GameHarness.field(TrigMath.class, null, "randomSeed"));
    }

    @Test
    public void rangeTimerClassifiesAndMeasures() {
        // Two ranges as low, high pairs: 20..30 and 60..70.
        RangeTimer.ranges = new int[] {20, 30, 60, 70};
        RangeTimer.rangeCount = 2;
        RangeTimer.start(2, 1000, 0, 1);
        assertEquals(0, RangeTimer.classify());
        RangeTimer.finish();
        RangeTimer.currentValue = 25;
        assertEquals(2, RangeTimer.classify());
        RangeTimer.currentValue = 35;
        assertEquals(1, RangeTimer.classify());
        // 35 lies 5 above the first range's upper end, 30.
        assertEquals(5, RangeTimer.distanceToRange());
        // Inside its only range, no boundary counts: the answer stays 100.
        RangeTimer.rangeCount = 1;
        RangeTimer.currentValue = 25;
        assertEquals(100, RangeTimer.distanceToRange());
    }
}
