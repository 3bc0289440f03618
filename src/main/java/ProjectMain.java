import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: builds the game canvas once, shows it and runs its loop. */
public final class ProjectMain extends MIDlet {
    private GameMode game;

    protected void startApp() {
        // startApp runs again after a pause; the canvas and tables are built only the first time.
        if (game == null) {
            // The guarded helpers return defaults until these have run, so they come first.
            TrigMath.initAll();
            new SpriteSheet().init();
            game = new GameMode(this);
        }
        Display.getDisplay(this).setCurrent(game);
        game.start();
    }

    protected void pauseApp() { }

    protected void destroyApp(boolean unconditional) {
        // game is null if the MIDlet is destroyed before it ever started.
        if (game != null) game.stop();
    }

    /** Called by the loop in state 4. */
    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
