package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A step of a route trip as the step list, the step map view and the notices show it: the leg it
 * stands for, its kind and where on the trip's polyline it is. Kinds: 0 a plain step, 1 a departure
 * (board or start walking), 2 the arrival at a transit leg's last stop, 3 the destination, 4 the
 * intermediate stops of a transit leg (level 1 for the group, 2.. for each stop when expanded).
 * As an option pane of a transit route it answers which label its row takes.
 */
public class MapLayer implements Describable, EventListener {
    /** The step leg (a CellRecord holding the step message). */
    public CellRecord cell;

    /** Index of the leg in its trip. */
    public int legIndex;

    /**
     * One of the kinds 0 to 4 of the class comment; getResultType gives kind + 1.
     */
    public int kind;

    public int pointIndex;

    public Bytes location;

    public String icon;

    /**
     * For kind 4: 1 on the group row, 2 and up on each listed stop (isListedStop).
     */
    public int level;

    /** Metres and seconds summed over the legs of a group of stops. */
    public int distance;

    public int duration;

    /** True while a group of stops shows as one row. */
    public boolean collapsed;

    /** The id of the step's panorama: its leg's field 16, as the route reply gives it. */
    public String panoramaId;

    public MapLayer(CellRecord cell, int legIndex, int kind, int pointIndex, Bytes location, String panoramaId) {
        this.cell = cell;
        this.legIndex = legIndex;
        this.kind = kind;
        this.pointIndex = pointIndex;
        this.location = location;
        this.panoramaId = panoramaId;
    }

    /** Layers of other roles set their own fields. */
    protected MapLayer() {
    }

    public void collapse() {
        collapsed = true;
    }

    public void expand() {
        collapsed = false;
    }

    public boolean isWaypoint() {
        return kind == 0;
    }

    public boolean isDeparture() {
        return kind == 1;
    }

    public boolean isArrival() {
        return kind == 2;
    }

    public boolean isFinal() {
        return kind == 3;
    }

    public boolean isTransfer() {
        return kind == 4;
    }

    /** One of the stops listed when a group is expanded. */
    public boolean isListedStop() {
        return kind == 4 && level > 1;
    }

    /** Steps with a number in the list: every plain step and each listed stop. */
    public boolean isNumbered() {
        return kind == 0 || isListedStop();
    }

    /**
     * Rows named by their leg's name (field 6), not its title: a listed stop, and the destination,
     * whose leg the route builds from the destination with its name only.
     */
    public boolean usesShortName() {
        return isFinal() || isListedStop();
    }

    /** Option pane: an expanded stop's row shows no icon unless all are asked. */
    public boolean hidesIcon() {
        return isListedStop();
    }

    /** Option pane: the destination row takes the end marker. */
    public boolean takesEndMarker() {
        return isFinal();
    }

    /** Option pane: a step without its own icon takes the fixed glyph. */
    public boolean lacksIcon() {
        // An icon string or field 12 in the leg's message both count as an icon.
        return StringUtil.isEmpty(icon) && !cell.protoData.hasField(12);
    }

    public byte getResultType() {
        // Kinds 0 to 4 give result types 1 to 5.
        return (byte) (kind + 1);
    }

    public Bytes getPoint() {
        return location;
    }

    // *** panorama layer: the panorama shown (tileMap) and its 64-pixel tiles by stage, column
    // and row, loaded with request 40 (SharedObject): first the panorama of a place, an id or a
    // neighbour (startWorker), then the tiles the renderer finds missing (isTileReady, zoomIn) ***

    /** Stage 0 of a panorama is PANO_WIDTH by PANO_HEIGHT pixels; each stage doubles both. */
    public static final int PANO_WIDTH = 256;

    /**
     * Stage s is PANO_WIDTH << s by PANO_HEIGHT << s. Stage 2 is 1024 by 256 pixels, or 16 columns
     * by 4 rows of 64-pixel tiles.
     */
    public static final int PANO_HEIGHT = 64;

    public static final int MAX_STAGE = 2;

    /** Guards the panorama, its tiles and the requests. */
    protected final Object lock = new Object();

    /** Told of failures. */
    protected MapCallback listener;

    /** The render state of the panorama shown; null before the first came. */
    public LayoutMetrics tileMap;

    /** The panorama was asked for a place or an id, not for a route step. */
    public boolean interactive;

    /** Heading (16-bit angle) the view turns to when a panorama comes. */
    public int heading;

    /** An answer came since the screen last painted. */
    public volatile boolean changed;

    /** The stage whose tiles come with a panorama. */
    private int firstStage;

    /**
     * Images keyed by tileKey. discardStaleTiles keeps stage 0 and the stage drawn last.
     */
    private final Hashtable tiles = new Hashtable();

    /**
     * Keys of missing tiles, all of wantedStage. A request carries one stage, so wanting another
     * stage drops them.
     */
    private final Vector wanted = new Vector();

    private int wantedStage;

    /** The stage the renderer drew last. */
    private int drawnStage;

    /**
     * The panorama request still waiting. A newer one replaces it, and onEvent then drops its
     * answer.
     */
    private SharedObject loading;

    /**
     * At most one tile request waits at a time; zoomIn asks nothing while it is set.
     */
    private SharedObject tileRequest;

    /** The answer of the panorama shown. */
    private SharedObject current;

    /** A panorama layer telling listener of failures; panoramas come with the tiles of firstStage. */
    public MapLayer(MapCallback listener, int firstStage) {
        this.listener = listener;
        this.firstStage = firstStage;
    }

    /** The layer a point-info form opens on its point; title is its caption, recordType its kind. */
    public MapLayer(Bytes source, int cellIndex, int cellCount, CellInfo cell, TimedRecord record,
            SessionCore model, String title, int recordType, boolean loaded, MapCallback listener) {
        this(listener, 0);
        this.location = source;
        this.icon = title;
        this.kind = recordType;
    }

    private static Integer tileKey(int stage, int column, int row) {
        // Stage in bits 24 and up, column in bits 12 to 23, row in bits 0 to 11, so column and row
        // must stay below 4096. Stage 1, column 3, row 2 gives 0x1003002.
        return new Integer(stage << 24 | column << 12 | row);
    }

    /** Asks for the panorama of the request; the one shown stays until it comes. */
    public void startWorker(SharedObject request) {
        synchronized (lock) {
            if (loading != null) {
                // The earlier request is disabled. Once loading no longer points to it, its answer
                // is ignored anyway.
                loading.enabled = false;
            }
            loading = request;
            request.setStage(firstStage);
        }
        // Flushed after the lock is released, so it is not held while the request goes out.
        request.flush();
    }

    /** Asks for the panorama after the one shown (forward) or before it; false when none is. */
    public boolean startLoad(boolean forward) {
        String name = getAdjacentName(forward);
        if (name == null) {
            return false;
        }
        startWorker(new SharedObject(this, name));
        return true;
    }

    /** The id of the panorama after (forward) or before the one shown, as the server named it. */
    public String getAdjacentName(boolean forward) {
        synchronized (lock) {
            // Null until a first panorama has come.
            return current == null ? null : current.getNeighbor(forward);
        }
    }

    /** An answer: another panorama replaces the one shown, tiles join the one they are of. */
    public void onEvent(SharedObject answer) {
        boolean other;
        synchronized (lock) {
            // Only the latest request of each kind counts. Any other answer is stale and dropped
            // before it touches the state.
            boolean tilesOnly = answer == tileRequest;
            if (tilesOnly) {
                tileRequest = null;
            } else if (answer == loading) {
                loading = null;
            } else {
                return;
            }
            // An invalid answer has still cleared its request, so a new one can be asked.
            if (!answer.isValid()) {
                other = false;
            } else {
                // Another panorama when none is shown yet or its name differs from
                // tileMap.stateKey.
                other = tileMap == null || !tileMap.stateKey.equals(answer.getName());
                if (other && tilesOnly) {
                    // the tiles of a panorama left while they were asked
                    return;
                }
                if (other) {
                    // The old panorama's tiles go before the new render state is made.
                    tiles.clear();
                    current = answer;
                    tileMap = new LayoutMetrics(this, answer.getName(), PANO_WIDTH, PANO_HEIGHT,
                            MAX_STAGE, 0);
                }
                // Applied after the clear, so tiles the answer carries stay with the new panorama.
                answer.applyTo(this);
            }
        }
        // The listener is told outside the lock.
        if (!answer.isValid()) {
            listener.showError(Platform.getString(428));
            return;
        }
        updateZoom(answer, other);
        changed = true;
    }

    /** Told when a panorama's answer came; other when it is another panorama. */
    public void updateZoom(SharedObject answer, boolean other) {
    }

    /** Takes a tile of an answer (PNG bytes). */
    public void setTileData(int stage, int column, int row, byte[] data) {
        // Decoded before the lock is taken, so decoding does not hold up isTileReady and
        // getTileImage.
        Image2 image = Platform.getInstance().getImageFactory().createImage(data, 0, data.length);
        synchronized (lock) {
            tiles.put(tileKey(stage, column, row), image);
        }
    }

    /** Whether the tile is here; a missing one is asked at the next zoomIn when want is set. */
    public boolean isTileReady(int stage, int column, int row, boolean want) {
        synchronized (lock) {
            // Recorded so that discardStaleTiles keeps the stage being drawn.
            drawnStage = stage;
            Integer key = tileKey(stage, column, row);
            if (tiles.containsKey(key)) {
                return true;
            }
            // Each missing tile is wanted only once.
            if (want && !wanted.contains(key)) {
                if (stage != wantedStage) {
                    wanted.removeAllElements();
                    wantedStage = stage;
                }
                wanted.addElement(key);
            }
            return false;
        }
    }

    /** The tile's image, or null while it is missing. */
    public Image2 getTileImage(int stage, int column, int row, boolean useCache) {
        synchronized (lock) {
            return (Image2) tiles.get(tileKey(stage, column, row));
        }
    }

    /** Drops the tiles of the stages above 0 that the renderer does not draw now. */
    public void discardStaleTiles() {
        synchronized (lock) {
            // Keys are collected first and removed after the walk, so the table does not change
            // under its enumeration.
            Vector stale = new Vector();
            for (Enumeration e = tiles.keys(); e.hasMoreElements();) {
                Integer key = (Integer) e.nextElement();
                // Unsigned shift takes the stage bits of tileKey.
                int stage = key.intValue() >>> 24;
                if (stage != 0 && stage != drawnStage) {
                    stale.addElement(key);
                }
            }
            for (int i = 0; i < stale.size(); i++) {
                tiles.remove(stale.elementAt(i));
            }
        }
    }

    /** Forgets the tiles wanted so far. */
    public void resetTiles() {
        synchronized (lock) {
            wanted.removeAllElements();
        }
    }

    /** Asks for the tiles wanted, unless tiles are already asked. */
    public void zoomIn() {
        SharedObject request;
        synchronized (lock) {
            // Nothing is asked before a panorama, with nothing wanted, or while a tile request
            // waits. The wanted keys stay for a later call.
            if (tileMap == null || wanted.isEmpty() || tileRequest != null) {
                return;
            }
            request = new SharedObject(this, tileMap.stateKey);
            request.setStage(wantedStage);
            for (int i = 0; i < wanted.size(); i++) {
                int key = ((Integer) wanted.elementAt(i)).intValue();
                // Column from bits 12 to 23, row from bits 0 to 11. The stage goes once, with
                // setStage.
                request.addTile(key >> 12 & 0xfff, key & 0xfff);
            }
            // Cleared once requested. Tiles still missing are wanted again through isTileReady.
            wanted.removeAllElements();
            tileRequest = request;
        }
        request.flush();
    }

    /** The statistic (SessionState) of the renderer's lookup tables. */
    public TileSnapshot getSnapshot() {
        return SessionState.getInstance().getQueue(interactive);
    }

    /** The statistic (SessionState) of the frames drawn below (draft) or at the top stage. */
    public TileSnapshot getRenderState(boolean draft) {
        return SessionState.getInstance().getQueue(interactive, draft);
    }
}
