import java.io.IOException;
import java.io.InputStream;

public final class ResponseInputStream extends InputStream {
    public g host;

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

    @Override // java.io.InputStream
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        this.offset = offset;
        this.length = length;
        this.buffer = buffer;
        g.I(this);
        // The host fills the request and clears the buffer when done
        while (true) {
            // Closing while a request is still pending fails the read instead of waiting forever.
            if (this.closed && this.buffer != null) {
                throw new IOException();
            }
            if (this.buffer == null) {
                return this.length;
            }
            this.host.Code(this);
            // Waits at most a second per round so the close flag and buffer are checked again.
            g.Code((Object) this, 1000);
        }
    }

    @Override // java.io.InputStream
    public final int read() throws IOException {
        read(this.singleByteBuffer, 0, 1);
        // Masked to 0..255 as InputStream requires; -1 is never returned, so end of stream is not
        // reported here.
        return this.singleByteBuffer[0] & 255;
    }

    @Override // java.io.InputStream
    public final void close() throws IOException {
        this.host.Code_8(this.handle, 6);
    }

    /**
     * Marks the stream closed so a blocked read throws; only an explicit call also closes the
     * handle.
     */
    public final void closeAll(boolean explicit) throws IOException {
        this.closed = true;
        if (explicit) {
            close();
        }
    }

    public final void abort() throws IOException {
        close();
        this.status = 32;
        g.J(true);
    }

    public final void flush() {
        this.host.I();
    }

    public final int flags() {
        int out = this.status;
        if (g.Code_15) {
            // Bit 16 is added while g.Code_15 is set; the stored status is left unchanged.
            out |= 16;
        }
        return out;
    }

    public final String errorText() {
        return this.timedOut ? "Timeout" : this.host.Code_23;
    }

    public final boolean isComplete() {
        return this.host.J_3;
    }
}
