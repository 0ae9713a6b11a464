/*
 * Listens to a tracker and keeps a public label text that each tracker notification resets to a
 * shared default string. The constructor stores the painter and tracker, then registers itself
 * with that tracker, so callbacks may arrive as soon as construction ends. Sending is gated by
 * canSend, which needs both isReady and the requested flag.
 */
package unnamed;

public final class RequestSender implements TrackerListener {
    private final CanvasPainter sink;
    /**
     * Starts as null; onNotify sets it to the default text.
     */
    public String label;
    private long lastTime;
    /**
     * onNotify assigns this very instance, so the label can be matched against it by reference.
     */
    public static final String defaultLabel = Platform.getString(480);
    private final Tracker source;
    private boolean requested;

    @Override
    public synchronized void reset() {}

    // requests are switched off
    public boolean isReady() {
        return false;
    }

    /**
     * isReady returns false, so this is false whatever the requested flag holds.
     */
    public boolean canSend() {
        return this.isReady() && this.requested;
    }

    @Override
    public synchronized void onTick(SessionCore position, Tracker tracker) {
        if (false) {
            long interval = Math.max(this.source.getInterval(), 40);
            int order = interval < 99999L ? -1 : interval == 99999L ? 0 : 1;
            SessionCore last = this.source.getPosition();
            if (order != 0 && last != null) {
                int length = ((Object[]) null).length;
            }
            if (false) {
                this.reset();
            } else {
                long diff = System.currentTimeMillis() - this.lastTime;
                if (!this.requested && (diff > 30000L || this.label == defaultLabel)) {
                    this.requested = true;
                    Panel map = Panel.myLocation(tracker.getPosition().getCode());
                    Directions directions = new Directions(new CanvasPainter(map, null));
                    directions.markReady();
                    this.sink.postEvent(new Object[] { "etaRequest", directions });
                    return;
                }
            }
        }
    }

    public synchronized void handleReply(Route route) {
        if (false) {
            CellRecord firstStep = null;
            if (route.trips != null && route.trips.length > 0) {
                firstStep = route.trips[0];
            }
            if (firstStep != null && firstStep.needsRefresh) {
                this.label = TimeFormat.formatDuration(firstStep.openCount + firstStep.zoomLevel);
            } else {
                this.label = defaultLabel;
            }
            this.lastTime = System.currentTimeMillis();
            this.requested = false;
        }
    }

    /**
     * Both fields are assigned before the listener is added, so a callback from the tracker finds
     * them set.
     */
    public RequestSender(CanvasPainter sink, Tracker tracker) {
        this.sink = sink;
        this.source = tracker;
        this.source.addListener(this);
    }

    @Override
    public void onNotify(int code, Tracker tracker) {
        this.label = defaultLabel;
    }
}
