/**
 * A Scene always sized 176 by 204, whatever width and height it is given.
 */
public final class Stage extends Scene {
    public Stage(int width, int height) {
        super(176, 204);
    }
}
