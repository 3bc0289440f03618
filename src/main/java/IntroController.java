/** The match's rules and flow. */
final class IntroController {
    public static int phase;
    public static int phaseDetail;
    public static int phaseStep;
    public static int subStep;
    public static int subType;
    public static int kind;
    public static int sideIndex;
    public static int focusSide;
    public static int seconds;
    public static int bonus;
    public static int[] values = new int[5];
    public static int inputKeys;
    public static int introType;
    public static int screenState;
    public static boolean pendingIntro;
    public static boolean pulse;
    public static int foulCount;
    public static boolean[][] foulFlags = new boolean[2][5];
    public static int[] sideLimits = new int[2];
    public static int row;
    public static int col;
    public static int[] teamAPos;
    public static int[] teamBPos;
    public static int[] heldPos;
    public static int[] lastPos;
    public static int[] nearestPos;
    public static int[] refPos;
    public static int[] refereePos;
    public static int[] targetPos;
    public static int[] selected;
    public static int[] lineup;

    public static void init() { }

    public static void step(boolean reset) { }

    public static void handleInput(int key) { }

    public static void showFrame(int frame) { }

    public static void showCard(int a, int b, int c, int d) { }

    public static boolean isSwitching() { return false; }

    public static int currentSide() { return 0; }
}
