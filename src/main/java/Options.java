import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menus, loading panels, texts and fonts: every screen outside the match. choice is the open
 * menu: 1 the sound question (mode 1), 4 the main menu (mode 4), 7 the pause menu (mode 7), 6
 * the match's message box (MatchRenderer.showMessage), -1 none. counters[1] is the chosen item
 * of a list menu; up and down wrap around its ends.
 */
final class Options {
    public static Stage scene;
    public static boolean loaded;
    public static int drawMode;
    public static int choice = -1;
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

    /** The settings record: byte 0 sound on, byte 1 vibration on. */
    private static final String record = "settings";
    /**
     * Font ids (drawText's font argument) and their colours: 0 white (menus, message box), 1
     * yellow (the chosen item), 2 grey (a menu's question), 3 yellow (texts over the pitch), 4
     * black, 5 white (the HUD).
     */
    private static final int[] fontColours = {16777215, 16769088, 11579568, 16769088, 0, 16777215};
    /** Text ids of the list menus' items by menu id; an item that toggles has its "off" text next. */
    private static final int[][] items = {null, {101, 102}, null, null, {103, 104, 106, 108}, null, null, {109, 110}};
    /** The lines a message box shows at once: the paging step. */
    private static final int pageLines = 2;
    /**
     * Mirrors byte 1 of the settings record; load sets it only when the record has at least two
     * bytes.
     */
    static boolean vibrate;
    /**
     * Empty until readTexts runs, so layoutText leaves its buffer empty before load.
     */
    private static String[] texts = new String[0];
    private static Object[] fonts;
    /**
     * One scratch buffer shared by drawMenu, drawList and drawPanel; each call overwrites it
     * before drawing.
     */
    private static TextBuffer work = new TextBuffer(32, 16);
    /** The message box's text, its id, and its lines as start, end pairs into it. */
    private static TextBuffer boxText = new TextBuffer(64, 32);
    private static int boxId = -1;
    /**
     * Two ints a line, so a message box holds at most 16 lines.
     */
    private static int[] lines = new int[32];

    public static void init(GameMode game) {
        scene = new Stage(176, 204);
        panelText = new TextBuffer(32, 16);
        statusText = new TextBuffer(32, 16);
    }

    /** Texts, fonts and the saved settings, once. */
    public static void load() {
        // A second call keeps the fonts and settings already read.
        if (loaded) return;
        readTexts();
        // Two colours a font: index 0 is the transparent background, 1 the glyphs.
        byte[] palettes = new byte[fontColours.length * 6];
        for (int i = 0; i < fontColours.length; i++) {
            palettes[i * 6 + 3] = (byte)(fontColours[i] >> 16);
            palettes[i * 6 + 4] = (byte)(fontColours[i] >> 8);
            palettes[i * 6 + 5] = (byte)fontColours[i];
        }
        SpriteSheet sheet = SpriteSheet.loadFromBytes("/font.png", palettes, 0, 2, fontColours.length, false);
        fonts = new Object[fontColours.length];
        for (int i = 0; i < fonts.length; i++) fonts[i] = sheet.createFont(i);
        byte[] saved = ResourceLoader.readRecord(record);
        // With no record, or one shorter than two bytes, the defaults stay.
        if (saved != null && saved.length >= 2) {
            SoundPlayer.setEnabled(saved[0] != 0);
            vibrate = saved[1] != 0;
            SoundPlayer.setVibrateEnabled(vibrate);
        }
        loaded = true;
    }

    /** /texts.txt: one "id text" line per text. */
    private static void readTexts() {
        String all = new String(ResourceLoader.readFile("/texts.txt"));
        // The first pass sizes the table by the largest id, the second fills it.
        for (int pass = 0; pass < 2; pass++) {
            int start = 0;
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                // A last line with no newline still counts.
                if (end < 0) end = all.length();
                // trim also drops the CR of CR LF line ends.
                String line = all.substring(start, end).trim();
                int space = line.indexOf(' ');
                // A line with no space, or one starting with a space, is skipped; a non-numeric id
                // throws NumberFormatException. With a repeated id the later text wins.
                if (space > 0) {
                    int id = Integer.parseInt(line.substring(0, space));
                    if (pass == 1) texts[id] = line.substring(space + 1);
                    else if (id >= texts.length) texts = new String[id + 1];
                }
                start = end + 1;
            }
        }
    }

    private static void save() {
        // The byte order must match what load reads back.
        ResourceLoader.writeRecord(record, new byte[] {(byte)(SoundPlayer.isEnabled() ? 1 : 0), (byte)(vibrate ? 1 : 0)}, 2);
    }

    /** Modes 3 and 5: no menu is open. */
    public static void reset() {
        choice = -1;
        progress = 0;
    }

    /** Mode 4: the main menu. */
    public static void finish() {
        setMenu(4);
    }

    /** Back to the match from the pause menu: its message box, if one was open, goes on. */
    public static void begin() {
        // The message box stays open when leaving the pause menu, so its text is not lost.
        choice = MatchRenderer.messagePending ? 6 : -1;
    }

    /** One loading step: held delay * 20 ms so the panel's bar is seen to move. */
    public static void selectItem(int delay, int step, int selection, int unused) {
        try {
            // For example, a delay of 5 holds 100 ms. An interrupt only ends the wait early.
            Thread.sleep(delay * 20);
        } catch (InterruptedException e) { }
    }

    public static void setView(int view) {
        viewType = view;
    }

    /** Opens a menu at its first item; the menus of modes 1 and 4 play track 0. */
    public static void setMenu(int menu) {
        choice = menu;
        counters[1] = 0;
        if (menu == 1 || menu == 4) SoundPlayer.playTrack(0, 2);
    }

    /** Modes 1, 4 and 7: keyState bits 4 up, 8 down, 16 fire. */
    public static void updateMenu(int keys, boolean reset) {
        int menu = GameMode.mode;
        // Entering a new mode opens its menu at the first item.
        if (choice != menu) setMenu(menu);
        // items is null except for menus 1, 4 and 7, so this only runs in those modes.
        int count = items[menu].length;
        int item = counters[1];
        // Adding count - 1 keeps the sum non-negative: item 0 of 4 goes up to 3. Up and down
        // together cancel out.
        if ((keys & 4) != 0) item = (item + count - 1) % count;
        if ((keys & 8) != 0) item = (item + 1) % count;
        counters[1] = item;
        if ((keys & 16) == 0) return;
        if (menu == 1) {
            // Item 0 is the answer that turns sound on.
            setSound(item == 0);
            GameMode.enterMode(2);
        } else if (menu == 7) {
            // Item 0 resumes the match (mode 6); item 1 leaves for the main menu.
            GameMode.enterMode(item == 0 ? 6 : 4);
        } else if (item == 0) {
            GameMode.enterMode(5);
        } else if (item == 1) {
            // The main menu's items are start, sound, vibration and the last item, which sets
            // state 4.
            setSound(!SoundPlayer.isEnabled());
        } else if (item == 2) {
            vibrate = !vibrate;
            SoundPlayer.setVibrateEnabled(vibrate);
            // setSound saves as well, so both toggles persist at once.
            save();
        } else {
            GameMode.setState(4);
        }
    }

    private static void setSound(boolean on) {
        SoundPlayer.setEnabled(on);
        // Turning sound back on restarts the menu track, so the change is heard.
        if (on) SoundPlayer.playTrack(0, 2);
        save();
    }

    /**
     * The open menu. The message box (menu 6) draws its page into the panel MatchRenderer
     * clips; called with MatchRenderer.clipHeight 0 it lays its text out instead and sets
     * fieldHeights (x, y, width, height of the panel) and the paging: limit lines, step lines
     * a page, progress the first line shown. It closes once MatchRenderer is back to state 5.
     * With no menu open only mode 5's view 4 draws: the two teams over the loading panel.
     */
    public static void drawMenu(Graphics g) {
        if (choice == 6) {
            if (MatchRenderer.gameState == 5) {
                choice = -1;
                // Cleared so that begin does not reopen a box that has already closed.
                MatchRenderer.messagePending = false;
            } else if (MatchRenderer.clipHeight == 0 || boxId != menuValues[0]) {
                layoutBox();
            } else {
                int y = fieldHeights[1] + 5;
                // Shows at most step lines from progress and never reads past limit.
                for (int i = progress; i < progress + step && i < limit; i++) {
                    drawText(g, 88, y, 0, boxText, lines[i * 2], lines[i * 2 + 1] - lines[i * 2], 0, 0, 17);
                    y += fontHeight(0) + 2;
                }
            }
        } else if (choice >= 0) {
            drawList(g);
        } else if (GameMode.mode == 5 && viewType == 4) {
            g.setClip(0, 0, 176, 204);
            // i runs 0..2: team 0, text 331 between them, then team 1 (i >> 1 maps 2 to 1). The
            // lines fall at y 24, 40 and 56.
            for (int i = 0; i < 3; i++) {
                if (i == 1) layoutText(work, 331, 0);
                else {
                    work.setLength(0);
                    work.append(teamNames[i >> 1]);
                }
                drawText(g, 88, 24 + i * 16, 0, work, 0, work.length, 3, 0, 17);
            }
        }
    }

    /** Wraps the message text into lines at most 160 pixels wide, breaking at spaces. */
    private static void layoutBox() {
        boxId = menuValues[0];
        layoutText(boxText, boxId, 0);
        char[] chars = boxText.chars;
        int count = 0;
        int start = 0;
        // Lines past the sixteenth are dropped.
        while (start < boxText.length && count < lines.length / 2) {
            int end = start;
            int lastSpace = -1;
            int width = 0;
            while (end < boxText.length) {
                // Widths add up glyph by glyph; the glyph that would pass 160 starts the next
                // line.
                width += measure(0, chars, end, end + 1);
                if (width > 160) break;
                if (chars[end] == ' ') lastSpace = end;
                end++;
            }
            // Breaks at the last space only when the text goes on and that space is past the
            // line's start; otherwise the word is cut.
            if (end < boxText.length && lastSpace > start) end = lastSpace;
            // A single glyph wider than 160 still makes a line, so the loop always advances.
            if (end == start) end++;
            lines[count * 2] = start;
            lines[count * 2 + 1] = end;
            count++;
            // Leading spaces are skipped so that no line starts with one.
            for (start = end; start < boxText.length && chars[start] == ' '; start++) { }
        }
        limit = count;
        step = pageLines;
        progress = 0;
        // For example, 3 lines with a 10-pixel font give 2 * 12 + 8 = 32, centred at y (156 - 32)
        // / 2 = 62.
        int height = TrigMath.min(count, pageLines) * (fontHeight(0) + 2) + 8;
        fieldHeights[0] = 0;
        fieldHeights[1] = (156 - height) / 2;
        fieldHeights[2] = 176;
        fieldHeights[3] = height;
    }

    /** A list menu: full screen in modes 1 and 4, a box over the match for the pause menu. */
    private static void drawList(Graphics g) {
        int[] items = Options.items[choice];
        // The sound question takes one extra row: 3 * 20 = 60 high, starting at y 72.
        int height = (items.length + (choice == 1 ? 1 : 0)) * 20;
        int y = 102 - height / 2;
        g.setClip(0, 0, 176, 204);
        g.setColor(1056848);
        if (choice == 7) {
            g.fillRect(24, y - 8, 128, height + 12);
            g.setColor(16777215);
            // drawRect covers width + 1 pixels, so 127 frames the 128-wide fill exactly.
            g.drawRect(24, y - 8, 127, height + 11);
        } else {
            g.fillRect(0, 0, 176, 204);
        }
        if (choice == 1) {
            layoutText(work, 100, 0);
            drawText(g, 88, y, 0, work, 0, work.length, 2, 0, 17);
            y += 20;
        }
        for (int i = 0; i < items.length; i++) {
            // Sound and vibration show their "off" text, id + 1, while off.
            boolean off = choice == 4 && (i == 1 && !SoundPlayer.isEnabled() || i == 2 && !vibrate);
            layoutText(work, items[i] + (off ? 1 : 0), 0);
            drawText(g, 88, y, 0, work, 0, work.length, i == counters[1] ? 1 : 0, 0, 17);
            y += 20;
        }
    }

    /** The loading panel of modes 0, 3 and 5: its bar shows step of limit. */
    public static void drawPanel(Graphics g, int step, int limit) {
        g.setClip(0, 0, 176, 204);
        g.setColor(1060880);
        g.fillRect(0, 0, 176, 204);
        layoutText(work, 111, 0);
        drawText(g, 88, 88, 0, work, 0, work.length, 0, 0, 17);
        // The step is clamped into 0..limit so the bar never leaves its frame.
        drawProgress(g, step < 0 ? 0 : step > limit ? limit : step, limit);
    }

    /** The loading bar, also over the match while the intro runs. */
    public static void drawProgress(Graphics g, int value, int max) {
        g.setClip(0, 0, 176, 204);
        g.setColor(16777215);
        g.drawRect(27, 109, 121, 9);
        g.setColor(16769088);
        // For example, value 3 of 6 fills 59 of the 118 pixels.
        g.fillRect(29, 111, 118 * value / max, 6);
    }

    /**
     * Draws length characters of text from start with a font (0..5, see fontColours). anchor
     * takes Graphics' bits: 1 centres the text on x, 8 ends it there, 2 centres it on y and 32
     * ends it there; otherwise x, y is its top left.
     */
    public static void drawText(Graphics g, int x, int y, int unused, TextBuffer text, int start, int length, int font, int palette, int anchor) {
        // Before the fonts load nothing is drawn.
        if (fontHeight(font) == 0) return;
        int end = start + length;
        if ((anchor & 1) != 0) x -= measure(font, text.chars, start, end) >> 1;
        else if ((anchor & 8) != 0) x -= measure(font, text.chars, start, end);
        if ((anchor & 2) != 0) y -= fontHeight(font) >> 1;
        else if ((anchor & 32) != 0) y -= fontHeight(font);
        // A font is {header and widths, image}. Header bytes: first character, glyph count, cell
        // width, cell height; widths follow from byte 4.
        Object[] f = (Object[])fonts[font];
        byte[] glyphs = (byte[])f[0];
        for (int i = start; i < end; i++) {
            int glyph = glyph(glyphs, text.chars[i]);
            int width = glyphs[4 + glyph] & 0xFF;
            if (width > 0) {
                // The image has 16 cells a row: glyph 37 is column 5, row 2.
                FrameDrawer.drawRegion(g, (Image)f[1], (glyph & 15) * (glyphs[2] & 0xFF), (glyph >> 4) * (glyphs[3] & 0xFF), width, glyphs[3] & 0xFF, 0, x, y);
            }
            x += width;
        }
    }

    /** A glyph's index; a character the font lacks takes the first glyph (the space). */
    private static int glyph(byte[] glyphs, char c) {
        // For example, with a first character of 32, 'A' (65) is glyph 33.
        int index = c - (glyphs[0] & 0xFF);
        return index < 0 || index >= (glyphs[1] & 0xFF) ? 0 : index;
    }

    private static int measure(int font, char[] chars, int start, int end) {
        byte[] glyphs = (byte[])((Object[])fonts[font])[0];
        int width = 0;
        for (int i = start; i < end; i++) width += glyphs[4 + glyph(glyphs, chars[i])] & 0xFF;
        return width;
    }

    /** A font's line height in pixels, 0 before the fonts load. */
    public static int fontHeight(int font) {
        return fonts == null ? 0 : ((byte[])((Object[])fonts[font])[0])[3] & 0xFF;
    }

    /** Writes text textId + index into out; an id with no text leaves out empty. */
    public static int layoutText(TextBuffer out, int textId, int index) {
        int id = textId + index;
        out.setLength(0);
        // A negative or unknown id, or a gap in the table, gives an empty text.
        if (id >= 0 && id < texts.length && texts[id] != null) out.append(texts[id]);
        return out.length;
    }

    /** A text of the ASCII bytes from start, length of them (-1: to the end). */
    public static TextBuffer makeText(byte[] glyphs, int start, int length) {
        if (length < 0) length = glyphs.length - start;
        TextBuffer text = new TextBuffer(length, 8);
        // Each byte is read unsigned as one character, so 0xE9 becomes U+00E9.
        for (int i = 0; i < length; i++) text.setChar(i, (char)(glyphs[start + i] & 0xFF));
        text.setLength(length);
        return text;
    }

    /** The message box's panel needs nothing here while it opens or closes as a line. */
    public static void fillBar(int a, int b, int c, int d) { }

    /** The message box's frame is drawn; nothing is left to flush. */
    public static void refresh() { }
}
