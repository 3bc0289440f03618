import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/** Builds fonts from glyph data and the sprites of the post-match scene. */
final class FrameComposer {
    private static Object fontSource;
    private static Image fontImage;

    /** Fonts need nothing from the MIDlet. */
    public static void init(MIDlet midlet) { }

    /**
     * Checks a font's .rff glyph data and returns it as the font's source, or null when it is
     * short. Format: byte 0 the first character, 1 the glyph count, 2 the cell width, 3 the cell
     * height, then one advance width per glyph. Glyph i sits in the font image at column i % 16,
     * row i / 16 of cells that size.
     */
    public static Object createFont(Object source, byte[] data) {
        return data != null && data.length >= 4 && data.length >= 4 + (data[1] & 0xFF) ? data : null;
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
        return fontSource == null || fontImage == null ? null : new Object[] {fontSource, fontImage};
    }

    public static Object createSprite(int id, Object unused) { return null; }

    public static Object createSpriteAt(Object sprite, Object unused, int y, short x) { return null; }

    public static void setPosition(int[] position) { }

    public static void setLayer(int layer) { }
}
