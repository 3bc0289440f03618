import javax.microedition.lcdui.Graphics;

/** Menus, loading panels, texts and fonts: every screen outside the match. */
final class Options {
    public static Stage scene;
    public static boolean loaded;
    public static int drawMode;
    public static int choice;
    public static int pendingAction;
    public static int lastKey;
    public static int viewType;
    public static int textStyle;
    public static int controlMode;
    public static int[] counters = new int[4];
    public static int[] menuValues = new int[4];
    public static int[] fieldHeights = new int[4];
    public static int progress;
    public static int step;
    public static int limit;
    public static TextBuffer panelText;
    public static TextBuffer statusText;
    public static String[] teamNames;
    public static TextBuffer[] scoreLabels;
    public static byte[][][] glyphTables;
    public static int[][] labelOffsets;
    public static int[] staminaMax;

    public static void init(GameMode game) {
        scene = new Stage(176, 204);
    }

    public static void load() { }

    public static void reset() { }

    public static void finish() { }

    public static void begin() { }

    public static void selectItem(int delay, int step, int selection, int unused) { }

    public static void setView(int view) { }

    public static void setMenu(int menu) { }

    public static void updateMenu(int keys, boolean reset) { }

    public static void drawMenu(Graphics g) { }

    public static void drawPanel(Graphics g, int step, int limit) { }

    public static void drawProgress(Graphics g, int value, int max) { }

    public static void drawText(Graphics g, int x, int y, int unused, TextBuffer text, int start, int length, int font, int palette, int anchor) { }

    public static int fontHeight(int font) { return 0; }

    public static int layoutText(TextBuffer out, int textId, int index) { return 0; }

    public static TextBuffer makeText(byte[] glyphs, int start, int length) { return null; }

    public static void fillBar(int a, int b, int c, int d) { }

    public static void refresh() { }
}
