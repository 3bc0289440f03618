/**
 * The match tables: the 22 players, the ball and the score. players[team][i] is an int[56], player
 * 0 of each team the goalkeeper: 0..2 x, y, z (x 0..16942 across, y 0..32015 along the pitch);
 * 10 flags (8192 holds the ball); 13 shirt number (i + 1); 17 facing (0..255, 0 along +y, 64 along +x);
 * 22 action; 43 card; 44 kit bits; 45 stamina index (team * 11 + i); 50 animation tick; 51
 * animation id; 54 index into Options.glyphTables (= i). IntroController keeps its own values in
 * 5 (ticks left of a kick) and 6 (ticks a goalkeeper has held the ball).
 */
final class DataTable {
    public static int[][][] players = new int[2][11][];
    /** The player holding the ball, or null while it is free. */
    public static int[] ball;
    /** The last player to touch the ball. */
    public static int[] lastBall;
    /** The player the user controls. */
    public static int[] focusPos;
    /** 0..2 the ball point, 4..6 its velocity per tick, 10 flags (128 a player holds the ball). */
    public static int[] state = new int[16];
    /** Per team: 0 flags (2 the user's team, 1 attacks toward y 0), 4 team id, 6 goals. */
    public static short[][] teamFlags = new short[2][16];
    public static int[][] bench = new int[1][];
    public static int focusIndex;
    public static int subIndex;

    /**
     * Clears the tables for a new match. The player arrays keep their identity, since the
     * renderer's camera may still hold one of them.
     */
    public static void init() {
        for (int t = 0; t < 2; t++) {
            for (int i = 0; i < 11; i++) {
                int[] p = players[t][i];
                // Allocated only on the first call; later calls zero the same array in place, so
                // references to it stay valid.
                if (p == null) p = players[t][i] = new int[56];
                for (int k = 0; k < 56; k++) p[k] = 0;
                p[13] = i + 1;
                // Team 1's players take stamina slots 11..21, after team 0's 0..10.
                p[45] = t * 11 + i;
                p[54] = i;
                // Keepers start in animation 3 and outfield players in 0, the standing poses
                // IntroController's stand() sets.
                p[51] = i == 0 ? 3 : 0;
            }
            for (int k = 0; k < 16; k++) teamFlags[t][k] = 0;
            teamFlags[t][4] = (short) t;
        }
        // The user plays team 0, which attacks toward y 32015 in the first half.
        teamFlags[0][0] = 2;
        // Bit 1 set means team 1 attacks toward y 0; the second half toggles this bit on both
        // teams.
        teamFlags[1][0] = 1;
        for (int k = 0; k < 16; k++) state[k] = 0;
        ball = null;
        lastBall = null;
        // Index 9 is the forward who takes team 0's kick-off.
        focusPos = players[0][9];
    }
}
