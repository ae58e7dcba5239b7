/*
 * Starts the game on the first startApp call by recording the instance, showing a new canvas and
 * running it on its own thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Midlet extends MIDlet {
    public static Midlet instance;
    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            // Set before the canvas is built, since ResourceLoader reads resources through this
            // instance's class.
            instance = this;
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
