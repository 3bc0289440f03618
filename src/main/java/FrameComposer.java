import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/** Builds fonts from glyph data and the sprites of the post-match scene. */
final class FrameComposer {
    public static void init(MIDlet midlet) { }

    public static Object createFont(Object source, byte[] data) { return null; }

    public static void setSource(Object source) { }

    public static void setImage(Image image) { }

    public static void setMode(int mode) { }

    public static Object create() { return null; }

    public static Object createSprite(int id, Object unused) { return null; }

    public static Object createSpriteAt(Object sprite, Object unused, int y, short x) { return null; }

    public static void setPosition(int[] position) { }

    public static void setLayer(int layer) { }
}
