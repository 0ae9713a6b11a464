package unnamed;

/**
 * Listens to a tracker and keeps a display label, starting with no label set.
 */
public final class RequestSender implements TrackerListener {
    private final CanvasPainter sink;
    public String label;
    private long lastTime;
    public static final String defaultLabel = Platform.getString(480);
    private final Tracker source;
    private boolean requested;

    @Override
    public synchronized void reset() {}

    // requests are switched off
    public boolean isReady() {
        return false;
    }

    public boolean canSend() {
        // Always false, because isReady never returns true.
        return this.isReady() && this.requested;
    }

    /**
     * The body is never entered, so ticks change no state.
     */
    @Override
    public synchronized void onTick(ObfuscatedSessionCore m, Tracker lm) {
        if (false) {
            long ease = Math.max(this.source.getInterval(), 40);
            int order = ease < 99999L ? -1 : ease == 99999L ? 0 : 1;
            ObfuscatedSessionCore last = this.source.getPosition();
            if (order != 0 && last != null) {
                int length = ((Object[]) null).length;
            }
            if (false) {
                this.reset();
            } else {
                long diff = System.currentTimeMillis() - this.lastTime;
                if (!this.requested && (diff > 30000L || this.label == defaultLabel)) {
                    this.requested = true;
                    Panel map = Panel.myLocation(lm.getPosition().getCode());
                    Directions dd = new Directions(new CanvasPainter(map, (Panel) null));
                    dd.markReady();
                    this.sink.postEvent(new Object[] { "etaRequest", dd });
                    return;
                }
            }
        }
    }

    /**
     * The body is never entered, so replies change neither label nor request flag.
     */
    public synchronized void handleReply(Route d) {
        if (false) {
            CellRecord dp = null;
            if (d.trips != null && d.trips.length > 0) {
                dp = d.trips[0];
            }
            if (dp != null && dp.needsRefresh) {
                this.label = TimeFormat.formatDuration(dp.openCount + dp.zoomLevel);
            } else {
                this.label = defaultLabel;
            }
            this.lastTime = System.currentTimeMillis();
            this.requested = false;
        }
    }

    public RequestSender(CanvasPainter bvcm, Tracker lm) {
        this.sink = bvcm;
        this.source = lm;
        // Fields are assigned first so callbacks arriving after registration find sink and source
        // set.
        this.source.addListener(this);
    }

    @Override
    public void onNotify(int code, Tracker lm) {
        // Any notification resets the label to the shared default instance, whatever the code.
        this.label = defaultLabel;
    }
}
