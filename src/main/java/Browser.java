/*
 * Runs the application's lifecycle. startApp stores the instance and display in static fields and
 * builds the single MainCanvas on the first start only. destroyApp saves settings and recent
 * inputs, and cancels the canvas timer unless keepTimer is set. exit runs destroyApp before
 * notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Browser extends MIDlet {
    public static Browser midlet;
    private boolean paused;
    public static Display display;
    public static MainCanvas canvas;
    private static boolean started;
    public static boolean exiting;

    public void pauseApp() {
        this.paused = true;
    }

    public static void exit() {
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
    }

    public void startApp() {
        midlet = this;
        display = Display.getDisplay(this);
        // A resume after pauseApp only clears the flag, so the canvas is never built twice.
        if (this.paused) {
            this.paused = false;
        } else if (!started) {
            started = true;
            new MainCanvas();
        }
    }

    public void destroyApp(boolean unconditional) {
        exiting = true;
        if (canvas != null) {
            if (Window.homeLoadStarted) {
                Window.homeLoadStep = -1;
            }
            Window.saveSettings(true);
            Window.saveHistory("h1", MainCanvas.recentInputs);
            if (!Window.keepTimer) {
                canvas.timer.cancel();
            }
        }
        // Cleared so that a later startApp builds a fresh canvas.
        started = false;
    }
}
