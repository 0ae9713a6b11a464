package unnamed;

/**
 * The tile's image comes from setData. The location methods use a session, which only the
 * SessionCore constructor sets.
 */
public class Tile implements ChangeListener {

    // *** map tile: the image of one TileKey, filled when its request is answered ***

    public TileKey key;
    /** Requests that asked this tile and have not answered it. */
    public int pending;
    /** When the data came (ms). */
    public long timestamp;
    public javax.microedition.lcdui.Image image;
    private int size;

    public Tile(TileKey key) {
        this.key = key;
    }

    /**
     * Takes the tile's image bytes (PNG); no bytes leave the tile without an image.
     */
    public void setData(byte[] data) {
        // The time is stamped before decoding. If createImage throws on bad bytes, timestamp and
        // size are already set and image keeps its earlier value.
        timestamp = System.currentTimeMillis();
        size = data.length;
        // An empty reply leaves image null with size 0, so a tile can be answered without a
        // picture.
        image = data.length == 0 ? null
                : javax.microedition.lcdui.Image.createImage(data, 0, data.length);
    }

    /** Bytes of data the tile holds. */
    public int getSize() {
        return size;
    }

    // *** location source: my location as the map shows it, from the best location source of the
    // session; a change sets changed until clearChanged ***

    private SessionCore session;

    /** A position or a state came since clearChanged. */
    public boolean changed;

    /**
     * This registers with the session at once. A tile built this way has no key, and one built
     * from a TileKey has no session for the location methods.
     */
    public Tile(SessionCore session) {
        this.session = session;
        session.addListener(this);
    }

    /**
     * Only the flag is kept; the position itself is read from the session when asked.
     */
    public void onChanged(Bytes data, SessionCore via) {
        changed = true;
    }

    public void onChanged(int state, SessionCore via) {
        changed = true;
    }

    public void clearChanged() {
        changed = false;
    }

    public boolean hasFix() {
        return session.hasFix();
    }

    public Bytes getPosition() {
        return session.getCode();
    }

    /** Radius (m) of the position. */
    public int getAccuracy() {
        return session.getAccuracy();
    }

    public boolean isAvailable() {
        return session.isAvailable();
    }

    /** The position is a satellite fix. */
    public boolean isLocked() {
        return session.hasSecure();
    }

    /** The best source is started. */
    public boolean isAcquiring() {
        return session.hasActiveSource();
    }

    /** Satellites seen: the cell and network sources see none. */
    public int getSatelliteCount() {
        return 0;
    }

    /** Heading (degrees) of the movement: the cell and network sources give none. */
    public int getBearing() {
        return 0;
    }
}
