/** Timed check of a random value against a set of ranges. */
public final class RangeTimer {
    public static int mode;
    public static int level;
    static long startTime;
    static long lastTime;
    static long elapsed;

    static long duration;
    public static int[] ranges;
    public static int rangeCount;
    public static int currentValue;
    static boolean active;
    public static int step;

    /** Start a new timing session. */
    public static void start(int rangeCount, int duration, int level, int step) {
        RangeTimer.rangeCount = rangeCount;
        RangeTimer.duration = duration;
        RangeTimer.level = level;
        RangeTimer.step = step;
        // nextRandom can be negative, so abs of % 100 keeps the value in 0..99.
        currentValue = TrigMath.abs(TrigMath.nextRandom() % 100);
        mode = 1;
        startTime = System.currentTimeMillis();
        lastTime = elapsed = 0L;
    }

    /** Finish the current session. */
    public static void finish() {
        // Only a running session (mode 1) ends; other modes stay as they are.
        if (mode == 1) {
            mode = 0;
        }
    }

    /** Classify current value: 2=inside a range, 1=outside or idle, 0=still running. */
    public static int classify() {
        if (mode == 0) {
            boolean inRange = false;
            for (int i = 0; i < rangeCount; i++) {
                // ranges holds inclusive (low, high) pairs and needs 2 * rangeCount entries, set
                // before this call.
                if (currentValue >= ranges[i << 1] && currentValue <= ranges[i << 1 | 1]) {
                    inRange = true;
                    break;
                }
            }
            return inRange ? 2 : 1;
        }
        // Modes 1 and 3 count as still running; any other mode besides 0 counts as outside.
        if (mode == 1 || mode == 3) return 0;
        return 1;
    }

    /** Distance from current value to nearest range boundary. */
    public static int distanceToRange() {
        // Stays 100 when the value is inside every range it is near, or when there are no ranges;
        // range [20,30] with value 35 gives 5.
        int minDist = 100;
        for (int i = 0; i < rangeCount; i++) {
            if (currentValue < ranges[i << 1] && ranges[i << 1] - currentValue < minDist) {
                minDist = ranges[i << 1] - currentValue;
            }
            if (currentValue > ranges[i << 1 | 1] && currentValue - ranges[i << 1 | 1] < minDist) {
                minDist = currentValue - ranges[i << 1 | 1];
            }
        }
        return minDist;
    }
}
