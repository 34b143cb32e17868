/*
 * MIDlet entry point that owns the single GameCanvas, shows it and starts its thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameAppBase extends MIDlet {
    public GameAppBase() {
        canvas.drawn = true;
    }
    protected void destroyApp(boolean unconditional) {
        // destroyApp clears the canvas, so a later startApp builds a fresh one.
        canvas = null;
    }
    protected void pauseApp() {
        notifyPaused();
        canvas.hideNotify();
    }
    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startThread();

    }
    /**
     * This field initialiser runs before the constructor body, so canvas is already set when drawn
     * is assigned.
     */
    public GameCanvas canvas = new GameCanvas(this);
}
