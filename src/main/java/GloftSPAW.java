import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the one GameCanvas and hands the host's start, pause and end to it. */
public class GloftSPAW extends MIDlet {
    static GloftSPAW instance;
    private GameCanvas canvas;

    public GloftSPAW() {
        instance = this;
    }

    protected void startApp() {
        // Android-style restarts aside, startApp runs again after every pauseApp; only the first
        // call builds the canvas, later calls just resume it.
        if (canvas == null) {
            canvas = new GameCanvas();
            Display display = Display.getDisplay(this);
            canvas.initGame(this, display);
            // The loop starts once the canvas is shown, so that it finds itself current.
            display.callSerially(new Runnable() {
                public void run() {
                    canvas.startThread();
                }
            });
        } else {
            canvas.showNotify();
        }
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        // Static, so it stops the loop without touching the canvas field.
        GameCanvas.stopLoop();
    }
}
