import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/** Builds fonts from glyph data and the sprites of the post-match scene. */
final class FrameComposer {
    private static Object fontSource;
    private static Image fontImage;

    /** Fonts need nothing from the MIDlet. */
    public static void init(MIDlet midlet) { }

    /**
     * A font's .rff glyph data is the font's source. Format: byte 0 the first character, 1 the
     * glyph count, 2 the cell width, 3 the cell height, then one advance width per glyph. Glyph i
     * sits in the font image at column i % 16, row i / 16 of cells that size.
     */
    public static Object createFont(Object source, byte[] data) {
        // The glyph data itself is returned as the font's source, with no copy made; the source
        // argument is ignored.
        return data;
    }

    public static void setSource(Object source) {
        fontSource = source;
    }

    /** The font image in one colour. */
    public static void setImage(Image image) {
        fontImage = image;
    }

    /** Fonts have one mode, 0: glyphs drawn as they are in the image. */
    public static void setMode(int mode) { }

    /** A font for Options.drawText: { byte[] glyph data, Image }. */
    public static Object create() {
        // Pairs whatever setSource and setImage stored last; either slot is null if its setter was
        // never called.
        return new Object[] {fontSource, fontImage};
    }

    /** Placeholder shapes of the scene's sprites by id: colour, width, height. */
    private static final int[] shapes = {2117887, 10, 22, 16777215, 6, 6, 1052688, 8, 20,
                                         16764960, 12, 16, 16724016, 10, 22};
    /** Sprites placed on the scene layer, in the order their moves come in a position. */
    private static Vector placed = new Vector();
    private static int[] position;

    /** A sprite is its shape: int[] {colour, width, height}. */
    public static Object createSprite(int id, Object unused) {
        // Each id takes three consecutive entries, so only ids 0..4 are valid; for example, id 4
        // reads entries 12..14.
        return new int[] {shapes[id * 3], shapes[id * 3 + 1], shapes[id * 3 + 2]};
    }

    /**
     * Places a sprite at x, y on the scene layer: int[] {colour, width, height, x, y, drawn x,
     * drawn y}; the drawn point is x, y moved by the current position.
     */
    public static Object createSpriteAt(Object sprite, Object unused, int y, short x) {
        // The arguments come y before x. The drawn point starts equal to x, y until a position
        // moves it.
        int[] s = (int[])sprite;
        int[] at = new int[] {s[0], s[1], s[2], x, y, x, y};
        placed.addElement(at);
        // If a position is already set, the new sprite is offset at once, so position must already
        // hold a pair for its index.
        if (position != null) move(placed.size() - 1);
        return at;
    }

    /** Moves the k-th placed sprite by the pair (dx, dy) at 2k of position. */
    public static void setPosition(int[] position) {
        // position needs at least 2 * placed.size() entries; for example, sprite 2 reads entries 4
        // and 5.
        FrameComposer.position = position;
        for (int k = 0; k < placed.size(); k++) move(k);
    }

    private static void move(int k) {
        int[] at = (int[])placed.elementAt(k);
        at[5] = at[3] + position[2 * k];
        at[6] = at[4] + position[2 * k + 1];
    }

    /** 1 opens the scene layer, 3 closes it; either way it starts empty. */
    public static void setLayer(int layer) {
        // The layer value is ignored; any call drops the placed sprites and the position.
        placed.removeAllElements();
        position = null;
    }
}
