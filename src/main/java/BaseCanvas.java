import javax.microedition.lcdui.Canvas;

/** GameMode's base: a full-screen canvas, so the game draws every pixel and reads every key. */
abstract class BaseCanvas extends Canvas {
    protected BaseCanvas() {
        // Set in the constructor, so every GameMode instance is full-screen from the moment it is
        // created.
        setFullScreenMode(true);
    }
}
