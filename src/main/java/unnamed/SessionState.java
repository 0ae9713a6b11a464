/*
 * Holds one process-wide step counter with six TileSnapshot queues. advance moves through steps
 * and logs each one, going to the failed state past the allowed depth. describe encodes the
 * current state into a short status string, and flushAll logs all six queues in one call.
 */
package unnamed;

public final class SessionState {
    private static final SessionState instance;
    private final TileSnapshot primaryQueue;
    private final TileSnapshot secondaryQueue;
    private final TileSnapshot tertiaryQueue;
    private final TileSnapshot quaternaryQueue;
    private final TileSnapshot activeQueue;
    private final TileSnapshot idleQueue;
    private boolean dirty;
    private int depth;
    /**
     * maxDepth is not cleared by reset, so isQueueEmpty stays false once any advance has happened.
     */
    private int maxDepth;
    public boolean failed;

    public static SessionState getInstance() {
        return instance;
    }

    private SessionState() {
        primaryQueue   = new TileSnapshot();
        secondaryQueue = new TileSnapshot();
        tertiaryQueue  = new TileSnapshot();
        quaternaryQueue = new TileSnapshot();
        activeQueue    = new TileSnapshot();
        idleQueue      = new TileSnapshot();
        reset();
    }

    public final void reset() {
        dirty  = false;
        failed = false;
        depth  = 0;
    }

    public final void markFailed() {
        failed = true;
        MapHost.logStep(depth, "d");
    }

    public final boolean isShallow() {
        return depth <= 1;
    }

    public final boolean isRoot() {
        return depth <= 0;
    }

    public final boolean isQueueEmpty() {
        return maxDepth <= 0;
    }

    public final int getStatusCode() {
        return depth > 0 ? 1 : 2;
    }

    private boolean updateDirtyFlag() {
        // Sticky: once the bytes sent and received reach 16384 the flag stays set until reset().
        dirty |= AppState.getInstance().usage >= 16384;
        return dirty;
    }

    public final TileSnapshot getQueue(boolean activeMode, boolean primaryFlag) {
        if (primaryFlag) {
            return activeMode ? primaryQueue : secondaryQueue;
        } else {
            return activeMode ? tertiaryQueue : quaternaryQueue;
        }
    }

    /**
     * At depth 1 with usage below the threshold, the result is "1-0,m1,F,nT,Sn,Fr".
     */
    public final String describe() {
        StringBuffer buffer = new StringBuffer().append("").append(getStatusCode())
            .append("-").append(0)
            .append(",m").append(depth).append(",");
        buffer.append(isShallow() ? "F," : "nF,");
        buffer.append(updateDirtyFlag() ? "T," : "nT,");
        buffer.append(updateDirtyFlag() ? "Fn," : "Sn,");
        buffer.append(1 != 0 ? "Fr" : "Sr");
        return buffer.toString();
    }

    /**
     * The first advance logs "t". The second logs "f" for an interactive layer. For any other
     * layer it advances again at once to depth 3, which marks the session failed, as does every
     * later advance.
     */
    public final void advance(MapLayer layer) {
        depth++;
        maxDepth = Math.max(maxDepth, depth);
        switch (depth) {
        case 1:
            MapHost.logStep(depth, "t");
        break;
        case 2:
            // the second step is skipped for layers that are not interactive
            if (layer.interactive) {
                MapHost.logStep(depth, "f");
            } else {
                advance(layer);
            }
        break;
        default:
            markFailed();
        break;
        }
    }

    public final TileSnapshot getQueue(boolean activeMode) {
        return activeMode ? activeQueue : idleQueue;
    }

    public final void flushAll() {
        CellRecord.logRouteSnapshots(primaryQueue, secondaryQueue, tertiaryQueue,
                   quaternaryQueue, activeQueue, idleQueue);
    }

    public static int getFlags() {
        return 0;
    }

    public static boolean isSupported() {
        return true;
    }

    public final boolean refresh() {
        return updateDirtyFlag();
    }

    static {
        instance = new SessionState();
    }
}
