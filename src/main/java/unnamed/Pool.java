package unnamed;

import java.util.Vector;

/**
 * A bounded store of objects kept for reuse.
 */
public final class Pool {

    private final Vector free;
    private final int capacity;

    public Pool(int capacity) {
        this.capacity = capacity;
        // Sized to capacity up front, so storing up to capacity objects needs no regrowth.
        this.free = new Vector(capacity);
    }
}
