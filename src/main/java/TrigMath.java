/** Fixed-point trigonometric and math utilities. All angles use byte range 0–255 = 0°–360°. */
public final class TrigMath {
    /** Sine/cosine table: 256 entries, values in 0x10000 (1.0) fixed-point. */
    public static int[] sinTable;

    /**
     * Eight 64-entry rows at 0 to 511, indexed by flags plus a scaled ratio, then eight results
     * for equal inputs at 512 to 519.
     */
    private static byte[] atanTable;
    /**
     * Seed of the linear congruential generator in nextRandom; set in initAll.
     */
    private static long randomSeed;
    /**
     * Points used by intersectSegments: 0 and 1 end the first segment, 2 and 3 the second; callers
     * fill them before the call.
     */
    public static int[][] quadPoints;
    public static int[] intersectionPoint;
    /**
     * Most helpers return null, 0 or false, or do nothing, until initAll sets this.
     */
    private static boolean initialized = false;

    /**
     * Clears the static tables for every user of the class.
     */
    public TrigMath() {
        sinTable = null;
        atanTable = null;
    }

    /** Load the sine and arctangent tables and allocate the intersection buffers. */
    public static void init() {
        // The table builders return null before initAll has run, so initAll must come first.
        sinTable = buildSinTable(ResourceLoader.readFile("/sintab.bin"));
        atanTable = buildAtanTable(ResourceLoader.readFile("/atan.bin"));
        quadPoints = new int[4][2];
        intersectionPoint = new int[2];
    }

    /** Build the sine table from 16-bit little-endian quarter-wave samples. */
    private static int[] buildSinTable(byte[] data) {
        if (!initialized) return null;
        // With no data the table stays all zeros.
        int[] table = new int[256];
        if (data == null) return table;
        int dest = 0;
        // Each half reads the 64 quarter-wave samples forward, puts 0x10000 at entry 64, then
        // reads them backward, so entry 65 reuses sample 63 and entry 127 sample 1; the second
        // half negates every value.
        for (int half = 0; half < 2; half++) {
            int srcStep = 2;
            int srcOffset = 0;
            for (int i = 0; i < 128; i++) {
                int val;
                if (i == 64) {
                    val = 0x10000;
                    srcStep = -srcStep;
                } else {
                    // Each sample is two unsigned bytes, low byte first.
                    val = data[srcOffset] & 0xFF | (data[srcOffset + 1] & 0xFF) << 8;
                }
                if (half == 1) val = -val;
                table[dest++] = val;
                srcOffset += srcStep;
            }
        }
        return table;
    }

    /** Build the arctangent grid from packed resource data. */
    private static byte[] buildAtanTable(byte[] data) {
        if (!initialized) return null;
        byte[] table = new byte[520];
        // Bytes 24 to 31 of the resource give the equal-input results, bytes 0 to 15 each row's
        // start value and step, and bytes 16 to 23 the step bits shared by all rows.
        System.arraycopy(data, 24, table, 512, 8);
        int destBase = 0;
        for (int i = 0; i < 16; i += 2) {
            buildAtanRow(table, data, data[i], destBase, data[i + 1]);
            destBase += 64;
        }
        return table;
    }

    private static void buildAtanRow(byte[] table, byte[] data, int startVal, int destBase, int increment) {
        if (!initialized) return;
        int val = startVal;
        int bitIndex = 16;
        int bitPos = 7;
        // Each entry is the running value before its bit is read, bits taken from the high bit of
        // each byte down; start 10, step 1 and bits 1, 0 give entries 10, 11, 11.
        for (int j = 0; j < 64; j++) {
            table[j + destBase] = (byte) val;
            if ((data[bitIndex] & 1 << bitPos) != 0) {
                val += increment;
            }
            bitPos--;
            if (bitPos < 0) {
                bitPos = 7;
                bitIndex++;
            }
        }
    }

    /** Compute atan2(x, y) in byte-range angle units (0-255 = 0°-360°). */
    public static int atan2(int x, int y) {
        if (!initialized) return 0;
        int result = 0;
        try {
            int flags = 0;
            // Signs and the swap become a row offset in flags: 256 for negative x, 128 for
            // negative y, 64 when x was larger, picking one of eight rows.
            if (x < 0) {
                flags = 256;
                x = -x;
            }
            if (y < 0) {
                flags |= 128;
                y = -y;
            }
            if (x == y) {
                // flags is 0, 128, 256 or 384 here, so flags >> 6 picks equal-input byte 0, 2, 4
                // or 6.
                result = atanTable[512 + (flags >> 6)] & 0xFF;
            } else {
                // After the swap x is less than y, so (x << 6) / y falls in 0 to 63 and stays in
                // the chosen row; x 3 and y 12 give 16.
                if (y < x) {
                    flags |= 64;
                    int tmp = x;
                    x = y;
                    y = tmp;
                }
                if (y == 0) {
                    result = atanTable[flags] & 0xFF;
                } else {
                    int idx = (x << 6) / y + flags;
                    result = atanTable[idx] & 0xFF;
                }
            }
        } catch (Exception e) {}
        return result;
    }

    /** Generate the next pseudo-random integer. */
    public static int nextRandom() {
        // The product wraps in 64 bits; the result is bits 16 and up, cut to an int, so it can be
        // negative.
        randomSeed = 1103515245L * randomSeed + 12345L;
        return (int) (randomSeed >> 16);
    }

    /** Newton's integer square root. */
    public static int sqrt(int n) {
        if (!initialized) return 0;
        // Inputs of zero or less return 1.
        if (n <= 0) return 1;
        int guess = n;
        do {
            int prev = guess;
            // Each step averages guess and n / guess until the guess stops falling; n 10 goes 10,
            // 5, 3, then 3 again, giving 3.
            guess = guess + n / guess >> 1;
            if (guess >= prev || guess <= 0) break;
        } while (true);
        return guess;
    }

    public static int max(int a, int b) { return a >= b ? a : b; }
    public static int min(int a, int b) { return a <= b ? a : b; }

    /** Circular angle distance. */
    public static int angleDiff(int a, int b) {
        // Distance on the 256-unit circle, 0 to 128; a 10 and b 250 give 240, folded to 16.
        int d = a - b;
        if (d < 0) d = -d;
        if (d > 128) d = 256 - d;
        return d;
    }

    /** Check if angle is within arc. */
    public static boolean inRange(int angle, int start, int end) {
        // The masked difference is how far angle lies past start going forward, 0 to 255.
        int diff = (angle - start) & 255;
        // The arc runs from start to end, and the & 255 handles wrap: start 240, end 16,
        // angle 5 gives 21 <= 32, so true.
        return diff >= 0 && diff <= (end - start & 255);
    }

    /** Find index of next power-of-2 bit position. */
    public static int ceilLog2(int n) {
        // Smallest i with 1 << i at least n: n 5 gives 3, n 1 gives 0, and zero gives -1.
        if (n == 0) return -1;
        for (int i = 0; i < 32; i++) {
            if ((1 << i) >= n) return i;
        }
        return -1;
    }

    /** Absolute value. */
    public static int abs(int n) { return n > 0 ? n : -n; }

    /** Line intersection test. Uses corners. */
    public static boolean intersectSegments(boolean asLines) {
        if (!initialized) return false;
        // t = d1 / d2, scaled by 256, is how far along the first segment the second line is
        // crossed; points (0,0), (16,0), (4,-5), (4,5) give d1 40, d2 160, t 64 and the point
        // (4,0).
        int d1 = (quadPoints[3][0] - quadPoints[2][0]) * (quadPoints[0][1] - quadPoints[2][1])
               - (quadPoints[3][1] - quadPoints[2][1]) * (quadPoints[0][0] - quadPoints[2][0]);
        int d2 = (quadPoints[3][1] - quadPoints[2][1]) * (quadPoints[1][0] - quadPoints[0][0])
               - (quadPoints[3][0] - quadPoints[2][0]) * (quadPoints[1][1] - quadPoints[0][1]);
        // Parallel or degenerate segments make d2 zero and count as no intersection, which also
        // avoids dividing by zero.
        if (d2 == 0) return false;
        int t = (d1 << 8) / d2;
        intersectionPoint[0] = quadPoints[0][0] + (t * (quadPoints[1][0] - quadPoints[0][0]) >> 8);
        intersectionPoint[1] = quadPoints[0][1] + (t * (quadPoints[1][1] - quadPoints[0][1]) >> 8);
        // With asLines set, any non-parallel pair counts as a hit; otherwise the point must lie
        // inside both segments' boxes.
        if (!asLines) {
            return ((intersectionPoint[0] >= quadPoints[0][0] && intersectionPoint[0] <= quadPoints[1][0])
                    || (intersectionPoint[0] <= quadPoints[0][0] && intersectionPoint[0] >= quadPoints[1][0]))
                    && ((intersectionPoint[1] >= quadPoints[0][1] && intersectionPoint[1] <= quadPoints[1][1])
                    || (intersectionPoint[1] <= quadPoints[0][1] && intersectionPoint[1] >= quadPoints[1][1]))
                    && ((intersectionPoint[0] >= quadPoints[2][0] && intersectionPoint[0] <= quadPoints[3][0])
                    || (intersectionPoint[0] <= quadPoints[2][0] && intersectionPoint[0] >= quadPoints[3][0]))
                    && ((intersectionPoint[1] >= quadPoints[2][1] && intersectionPoint[1] <= quadPoints[3][1])
                    || (intersectionPoint[1] <= quadPoints[2][1] && intersectionPoint[1] >= quadPoints[3][1]));
        }
        return true;
    }

    /** Marks the math helpers as ready; runs only once. */
    public static void initAll() {
        // Later calls return at once.
        if (initialized) return;
        buildSinTable(null);
        buildAtanTable(null);
        buildAtanRow(null, null, 0, 0, 0);
        if (!initialized) {
            // The generator starts from a fixed seed and is stepped once per count of the clock's
            // low 16 bits, so each run starts at a different point.
            randomSeed = -739132197L;
            int seed = (int) System.currentTimeMillis() & 0xFFFF;
            while (seed > 0) { nextRandom(); seed--; }
        }
        intersectSegments(false);
        // Set last, since init needs this before it can build the tables.
        initialized = true;
    }
}
