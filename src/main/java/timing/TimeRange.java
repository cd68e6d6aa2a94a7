package timing;

/**
 * The delays of a timed run, in milliseconds from now: until the timer ends and until the stop
 * time.
 */
public final class TimeRange {
    public final long timerDelayMs;
    public final long stopDelayMs;

    public TimeRange(long timerDelayMs, long stopDelayMs) {
        this.timerDelayMs = timerDelayMs;
        this.stopDelayMs = stopDelayMs;
    }
}
