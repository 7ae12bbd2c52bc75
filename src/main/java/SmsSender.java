import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {

    private String url = null;

    private String text = null;

    public SmsSender(String phoneNumber, String message) {
        StringBuffer sb = new StringBuffer();
        if (phoneNumber != null) {
            for (int i = 0; i < phoneNumber.length(); i++) {
                // Keeps digits and a leading '+', so "+1 (555) 010" becomes "+1555010"; a '+'
                // anywhere else is dropped.
                if (Character.isDigit(phoneNumber.charAt(i)) || (phoneNumber.charAt(i) == '+' && i == 0)) {
                    sb.append(phoneNumber.charAt(i));
                }
            }
        }
        this.url = "sms://" + sb;
        this.text = message;
    }

    public final void start() {
        // Runs off the caller's thread.
        Window.runLater(this);
    }

    @Override
    public final void run() {
        MessageConnection conn = null;
        try {
            try {
                TextMessage msg = (TextMessage) (conn = (MessageConnection) Connector.open(this.url)).newMessage("text");
                msg.setPayloadText(this.text);
                conn.send(msg);
                Browser.canvas.sendOverlay("SMS", Window.text(71));
            } catch (Exception ex) {
                Browser.canvas.sendOverlay("SMS", Window.text(55));
            }
        } finally {
            // conn is still null if the open failed.
            Window.closeQuietly(conn);
        }
    }
}
