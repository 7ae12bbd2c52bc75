import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; static fields let other classes reach the running instance, display and
 * engine.
 */
public class Browser extends MIDlet {
    public static Browser instance;
    private boolean paused;
    public static Display display;
    public static e engine;
    private static boolean started;
    public static boolean exiting;

    public void pauseApp() {
        this.paused = true;
    }

    public static void quit() {
        instance.destroyApp(false);
        instance.notifyDestroyed();
    }

    public void startApp() {
        instance = this;
        display = Display.getDisplay(this);
        // After a pause the app resumes as is, and the started flag keeps a second engine from
        // being created on a repeated start.
        if (this.paused) {
            this.paused = false;
        } else if (!started) {
            started = true;
            new e();
        }
    }

    public void destroyApp(boolean unconditional) {
        // Set first so code running during shutdown can see the app is exiting.
        exiting = true;
        if (engine != null) {
            if (g.Code_15) {
                g.Z = -1;
            }
            g.Z(true);
            g.Code("h1", e.I_5);
            if (!g.au) {
                engine.Code_14.cancel();
            }
        }
        // Cleared so a later startApp can build a fresh engine.
        started = false;
    }
}
