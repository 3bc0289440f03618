/** The match tables: players, ball, score and team flags. */
final class DataTable {
    public static int[][][] players = new int[2][11][];
    public static int[] ball;
    public static int[] lastBall;
    public static int[] focusPos;
    public static int[] state = new int[16];
    public static short[][] teamFlags = new short[2][16];
    public static int[][] bench = new int[1][];
    public static int focusIndex;
    public static int subIndex;

    public static void init() { }
}
