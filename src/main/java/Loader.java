import javax.microedition.lcdui.TextBox;

public final class Loader extends Thread {

    public Session owner;

    public TextBox textBox;

    public int mode;

    public Window window;

    public String url;

    /**
     * Mode selects the job: 2 from the Session-and-url constructor, 1 for a text box, -1 to close a
     * window and start a transfer, and 0 for the Session-only constructor.
     */
    @Override
    public final void run() {
        if (this.mode == 2) {
            if (Session.fileComplete(this.url, this.owner.size)) {
                // The filename is the text after the last slash, or the whole url when it has none.
                String filename = this.url.substring(this.url.lastIndexOf('/') + 1);
                this.owner.window.load("overlay:" + Window.pageUrl(60), this.owner.label, "s=1&u=" + filename);
            }
            // Cleared whether or not the check above passed.
            this.owner.busy = false;
        } else if (this.mode == 1) {
            // Writes back the box's current text unchanged.
            this.textBox.setString(this.textBox.getString());
        } else if (this.mode != -1) {
            this.owner.window.load("overlay:" + Window.pageUrl(60), this.owner.label, "s=0");
        } else {
            Browser.canvas.removeWindow(this.window);
            Browser.canvas.session.start(this.url);
        }
    }

    /**
     * Mode 2: check the url against the owner and report the result as an overlay with the
     * filename.
     */
    public Loader(Session session, String url) {
        this.mode = 2;
        this.owner = session;
        this.url = url;
    }

    public Loader(Window window, String url) {
        this.mode = -1;
        this.window = window;
        this.url = url;
    }

    public Loader(TextBox box) {
        this.mode = 1;
        this.textBox = box;
    }

    /**
     * Mode stays 0, so run only posts the overlay with "s=0".
     */
    public Loader(Session session) {
        this.owner = session;
    }
}
