package unnamed;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Walking directions: asked and answered as driving ones, with travel mode 2.
 */
public final class ToggleLink extends Route {

    public ToggleLink(final IconCache iconCache) {
        super(iconCache);
    }

    public ToggleLink(final PanelHost request) {
        super(request, null);
    }

    /**
     * Directions of one trip only, starting at trip 0.
     */
    public int getInitialTrip() {
        return 0;
    }

    public int getMaxTrips() {
        return 1;
    }

    /** Writes the request as Directions does: an int byte count, then the message. */
    public void writeTo(DataOutput out) throws IOException {
        // Mode 2 is what makes this a walking request.
        final MessageBuffer mbuf = toRequestProto(2);
        out.writeInt(mbuf.getSerializedSize());
        // The cast needs out to be an OutputStream too, as a DataOutputStream is.
        mbuf.writeTo((OutputStream) out);
    }
}
