import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** Draws a region of an image; transform 2 mirrors it, as Sprite.TRANS_MIRROR. */
final class FrameDrawer {
    public static void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y) {
        // Any transform other than 2 draws unmirrored. The anchor is always the top-left corner at
        // x, y.
        g.drawRegion(image, srcX, srcY, width, height, transform == 2 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
