package unnamed;

/**
 * A timing statistic of one kind of work: how many times it ran (getX), the average time a run
 * took in milliseconds (getY) and the longest run (scale). begin and end bracket each run.
 */
public final class TileSnapshot {
    private int count;
    private long total;
    private long started;
    public int scale;

    public final void begin() {
        started = System.currentTimeMillis();
    }

    public final void end() {
        int elapsed = (int) (System.currentTimeMillis() - started);
        count++;
        total += elapsed;
        scale = Math.max(scale, elapsed);
    }

    public final int getX() {
        return count;
    }

    public final int getY() {
        return count == 0 ? 0 : (int) (total / count);
    }
}
