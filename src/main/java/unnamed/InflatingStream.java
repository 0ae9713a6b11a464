package unnamed;

import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * Inflates a zlib stream (RFC 1950, as java.util.zip.Deflater writes it): the payload of a reply
 * whose length is negative. java.util.zip is there on the host the MIDlet runs in.
 */
public final class InflatingStream extends InflaterInputStream {
    public InflatingStream(InputStream in) {
        super(in);
    }
}
