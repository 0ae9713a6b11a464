package unnamed;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Route data for directions.
 */
public final class Directions extends Route {

    public Directions(final IconCache iconCache) {
        super(iconCache);
    }

    public Directions(final PanelHost request) {
        super(request, null);
    }

    public int getInitialTrip() {
        return 0;
    }

    public int getDelay() {
        return getCurrentTrip().zoomLevel;
    }

    public int getMaxTrips() {
        return 1;
    }

    /**
     * Writes a serialized representation of the container to the given output
     * stream.
     *
     * @param out the output stream to which serialized data should be written.
     */
    public void writeTo(DataOutput out) throws IOException {
        final MessageBuffer mbuf = toRequestProto(0);
        // The output is length-prefixed: an int byte count, then the message bytes.
        out.writeInt(mbuf.getSerializedSize());
        // out must also be an OutputStream, or this cast throws ClassCastException.
        mbuf.writeTo((OutputStream) out);
    }

    /**
     * Returns new directions read from the given message buffer.
     * Throws IOException if the data was malformed.
     */
    public static Directions read(final MessageBuffer mbuf, 
                                  final IconCache cache) 
        throws IOException {
        final Directions directions = new Directions(cache);
        // A failed parse becomes an IOException instead of half-read directions.
        if (!directions.readFrom(mbuf)) {
            throw new IOException("Malformed directions stream.");
        }
        return directions;
    }
}
