package unnamed;

/**
 * A timing statistic of one kind of work: how many times it ran (getCount), the average time a run
 * took in milliseconds (getAverage) and the longest run (longest). begin and end bracket each run.
 */
public final class TileSnapshot {
    private int count;
    private long total;
    private long started;
    public int longest;

    public final void begin() {
        started = System.currentTimeMillis();
    }

    public final void end() {
        // Measured from the latest begin, so a run that starts inside another overwrites its
        // start.
        int elapsed = (int) (System.currentTimeMillis() - started);
        count++;
        total += elapsed;
        longest = Math.max(longest, elapsed);
    }

    public final int getCount() {
        return count;
    }

    public final int getAverage() {
        // Integer division: 10 ms over 3 runs gives 3. No runs give 0 instead of dividing by zero.
        return count == 0 ? 0 : (int) (total / count);
    }
}
