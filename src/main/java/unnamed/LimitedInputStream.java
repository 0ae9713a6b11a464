package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most limit bytes of another stream, then gives end of stream. Closing it leaves the
 * other stream open.
 */
public final class LimitedInputStream extends InputStream {
    private final InputStream in;
    private int left;

    public LimitedInputStream(InputStream in, int limit) {
        this.in = in;
        this.left = limit;
    }

    public final int read() throws IOException {
        if (left <= 0) {
            return -1;
        }
        int b = in.read();
        if (b != -1) {
            left--;
        }
        return b;
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        if (left <= 0) {
            return -1;
        }
        // Asks for no more than left bytes, so the other stream is never read past the limit.
        int n = in.read(b, off, Math.min(len, left));
        // A read of 0 or -1 bytes leaves the count as it is.
        if (n > 0) {
            left -= n;
        }
        return n;
    }
}
