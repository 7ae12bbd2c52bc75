/*
 * Adapts a Window host's transfer into a blocking InputStream. A read stores the target array and
 * range in public fields and asks the host to fill them. It then keeps polling in one-second waits
 * until the host signals completion by setting buffer to null, and returns whatever the host left
 * in length. The host therefore writes this object's fields, and closing goes through the host
 * using the handle.
 */
import java.io.IOException;
import java.io.InputStream;

public final class ResponseInputStream extends InputStream {
    public Window host;

    public byte[] buffer;

    public int handle;

    public int offset;

    public int length;

    public int status;
    public boolean closed;
    public boolean timedOut;
    public boolean finished;
    public int pending;
    private byte[] singleByteBuffer = new byte[1];

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        this.offset = offset;
        this.length = length;
        this.buffer = buffer;
        this.host.fill(this);
        // The host fills the request and clears the buffer when done
        while (true) {
            // Once closeAll has marked the stream closed, a request that is still pending fails
            // with IOException instead of polling forever.
            if (this.closed && this.buffer != null) {
                throw new IOException();
            }
            if (this.buffer == null) {
                // The host may leave a smaller count than was asked for; read() treats a negative
                // count as end of stream.
                return this.length;
            }
            this.host.fill(this);
            Window.waitStep(this, 1000);
        }
    }

    @Override
    public final int read() throws IOException {
        // A negative result means end of stream, so -1 is returned as InputStream requires.
        if (read(this.singleByteBuffer, 0, 1) < 0) {
            return -1;
        }
        // Masked to 0..255 as InputStream requires
        return this.singleByteBuffer[0] & 255;
    }

    @Override
    public final void close() throws IOException {
        this.host.closeConnection(this.handle, 6);
    }

    /**
     * With false this only marks the stream so that pending reads fail; with true it also closes
     * the host connection.
     */
    public final void closeAll(boolean explicit) throws IOException {
        this.closed = true;
        if (explicit) {
            close();
        }
    }

    public final void abort() throws IOException {
        close();
        // The status is set after the connection is closed, and flags() then reports it.
        this.status = 32;
        MainCanvas.flushPending();
    }

    public final void flush() {
        MainCanvas.flushPending();
    }

    public final int flags() {
        int out = this.status;
        if (Window.homeLoadStarted) {
            // Bit 16 is added while the home page loads; the stored status is left unchanged.
            out |= 16;
        }
        return out;
    }

    public final String errorText() {
        // A timeout takes precedence over any error text the host holds.
        return this.timedOut ? "Timeout" : this.host.error;
    }

    public final boolean isComplete() {
        return this.host.complete;
    }
}
