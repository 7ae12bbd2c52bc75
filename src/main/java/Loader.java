import javax.microedition.lcdui.TextBox;

public final class Loader extends Thread {

    public Session owner;

    public TextBox textBox;

    public int mode;

    public Window page;

    public String url;

    /**
     * Mode selects the job: 2 from the Session-and-url constructor, 1 for a text box, -1 for a page
     * load, and 0 for the Session-only constructor.
     */
    @Override // java.lang.Thread, java.lang.Runnable
    public final void run() {
        if (this.mode == 2) {
            if (Session.fileComplete(this.url, this.owner.size)) {
                // Character 47 is '/', so the filename is the text after the last slash, or the
                // whole url when it has none.
                String filename = this.url.substring(this.url.lastIndexOf(47) + 1);
                this.owner.window.load(new StringBuffer().append("overlay:").append(Window.pageUrl(60)).toString(), this.owner.label, new StringBuffer().append("s=1&u=").append(filename).toString());
            }
            // Cleared whether or not the check above passed.
            this.owner.busy = false;
        } else if (this.mode == 1) {
            // Writes back the box's current text unchanged.
            this.textBox.setString(this.textBox.getString());
        } else if (this.mode != -1) {
            this.owner.window.load(new StringBuffer().append("overlay:").append(Window.pageUrl(60)).toString(), this.owner.label, "s=0");
        } else {
            Browser.canvas.removeWindow(this.page);
            Browser.canvas.session.start(this.url);
        }
    }

    /**
     * Mode 2: check the url against the owner and report the result as an overlay with the
     * filename.
     */
    public Loader(Session code, String string) {
        this.mode = 2;
        this.owner = code;
        this.url = string;
    }

    public Loader(Window page, String string) {
        this.mode = -1;
        this.page = page;
        this.url = string;
    }

    public Loader(TextBox t) {
        this.mode = 1;
        this.textBox = t;
    }

    /**
     * Mode stays 0, so run only posts the overlay with "s=0".
     */
    public Loader(Session code) {
        this.owner = code;
    }
}
