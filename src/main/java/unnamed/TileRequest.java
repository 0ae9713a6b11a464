/*
 * Collects tiles into a priority-ordered list, writes out their keys, then applies loaded records
 * by position. addTile keeps tiles and priorities as parallel vectors sorted ascending by
 * priority; writeTo closes the request so later adds throw, and drops the priority vector.
 * loadRecord looks tiles up by their index in that written order, and discardBefore renumbers them
 * by dropping leading entries.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

/**
 * A request for a list of tiles, ordered by priority.
 *
 */
public final class TileRequest extends Board {
    private final AppState owner;
    private Vector tiles;
    private Vector priorities;
    public boolean complete;
    private boolean closed;

    public boolean isSeekable() {
        return true;
    }

    public boolean isComplete() {
        return complete;
    }

    public TileRequest(final AppState owner) {
        super(AppState.getTileStyle(owner));
        this.owner = owner;
        this.tiles = new Vector();
        this.priorities = new Vector();
        this.complete = true;
        this.closed = false;
    }

    public void cancelTile(int seq) {
        owner.cancelTile(seq);
    }

    /**
     * Returns true only when the tile at seq has a different key, leaving its data unapplied; an
     * empty slot or a successful load returns false.
     */
    public boolean loadRecord(int seq, TileKey key, byte[] bytes) {
        Tile tile = (Tile)tiles.elementAt(seq);
        if (tile != null) {
            if (!tile.key.equals(key)) {
                // Key mismatch.
                return true;
            }
            tile.setData(bytes);
            tile.pending--;
            if (AppState.getView(owner) != null) {
                AppState.getView(owner).repaint();
            }
        }
        return false;
    }

    public boolean readFrom(DataInput src) throws IOException {
        super.readFrom(src);
        // True only when no tiles have been added.
        return (tiles.size() == 0);
    }

    public static void fillRange(int[] arr, int val, int from, int count) {
        // Writes indices from through from+count-1; from 2, count 3 fills 2, 3 and 4.
        for (int i = from, limit = from + count; i < limit; i++) {
            arr[i] = val;
        }
    }

    public static int sumRange(int[] arr, int from, int count) {
        int total = 0;
        for (int i = from, limit = from + count; i < limit; i++) {
            total += arr[i];
        }
        return total;
    }

    public static int indexOfObject(Object[] arr, Object obj) {
        for (int i = 0; i < arr.length; i++) {
            // A null target matches only null elements; otherwise equals decides.
            boolean found = (obj == null
                             ? arr[i] == null
                             : obj.equals(arr[i]));
            if (found) {
                return i;
            }
        }
        return -1;
    }

    public synchronized void addTile(Tile tile, int priority) {
        if (!closed) {
            // A tile already present is ignored and keeps its first priority.
            if (tiles.indexOf(tile) == -1) {
                int pos = tiles.size();
                // Scans back for the last entry whose priority is not above the new one and
                // inserts after it: with [1,3,3], a new 3 goes to index 3 and a new 2 to index 1.
                while( pos>0 ) {
                    if(priority>=((Integer)priorities.elementAt(pos-1)).intValue()) {
                        tiles.insertElementAt(tile, pos);
                        priorities.insertElementAt(new Integer(priority), pos);
                        break;
                    }
                    pos-=1;
                }
                // Reached with pos 0 only when the list is empty or every stored priority exceeds
                // the new one.
                if(pos==0) {
                    tiles.insertElementAt(tile, 0);
                    priorities.insertElementAt(new Integer(priority), 0);
                }
            }
        } else {
            throw new RuntimeException("Adding tiles to closed request!");
        }
    }

    public void writeTo(DataOutput dst) throws IOException {
        // Set under the lock so a concurrent addTile sees it and throws rather than altering the
        // list being written.
        synchronized (this) {
            closed = true;
        }
        priorities = null;
        TileKey[] keys = new TileKey[tiles.size()];
        for (int i = 0; i < tiles.size(); i++) {
            // Each key's array index equals the tile's position in tiles, the index loadRecord
            // reads by.
            keys[i] = ((Tile)tiles.elementAt(i)).key;
        }
        writeKeys(keys, dst);
    }

    public synchronized void discardBefore(final int first) {
        // Copy the tail of tiles to newTiles.
        Vector newTiles = new Vector();
        Vector oldTiles = tiles;
        synchronized(newTiles) {
          // Tiles from index first on are kept and renumbered from 0. The cache is then cleared.
          for (int i = first; i < oldTiles.size();  i++) {
            // With five tiles and first 2, old indices 2 to 4 become 0 to 2.
            newTiles.insertElementAt(oldTiles.elementAt(i), i - first);
          }
        }
        tiles = newTiles;
        AppState.getAskedTiles(owner).clear();
    }
}
