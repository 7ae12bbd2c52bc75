import javax.microedition.lcdui.TextBox;

public final class Loader extends Thread {

    public Code owner;

    public TextBox textBox;

    public int mode;

    public g page;

    public String url;

    /**
     * Mode selects the job: 2 from the Code-and-url constructor, 1 for a text box, -1 for a page
     * load, and 0 for the Code-only constructor.
     */
    @Override // java.lang.Thread, java.lang.Runnable
    public final void run() {
        if (this.mode == 2) {
            if (C.Code(this.url, this.owner.b_3)) {
                // Character 47 is '/', so the filename is the text after the last slash, or the
                // whole url when it has none.
                String filename = this.url.substring(this.url.lastIndexOf(47) + 1);
                this.owner.Code_2.Code(new StringBuffer().append("overlay:").append(g.I_10(60)).toString(), this.owner.Code_3, new StringBuffer().append("s=1&u=").append(filename).toString());
            }
            // Cleared whether or not the check above passed.
            this.owner.j = false;
        } else if (this.mode == 1) {
            // Writes back the box's current text unchanged.
            this.textBox.setString(this.textBox.getString());
        } else if (this.mode != -1) {
            this.owner.Code_2.Code(new StringBuffer().append("overlay:").append(g.I_10(60)).toString(), this.owner.Code_3, "s=0");
        } else {
            Browser.engine.Code(this.page);
            Browser.engine.Code_11.Code_6(this.url);
        }
    }

    /**
     * Mode 2: check the url against the owner and report the result as an overlay with the
     * filename.
     */
    public Loader(Code code, String string) {
        this.mode = 2;
        this.owner = code;
        this.url = string;
    }

    public Loader(g page, String string) {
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
    public Loader(Code code) {
        this.owner = code;
    }
}
