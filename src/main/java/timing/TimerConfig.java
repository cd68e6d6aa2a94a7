package timing;

/**
 * Which delays apply to a timed run: a timer (a maximum duration) and/or a stop time.
 */
public final class TimerConfig {
    public final boolean includeTimer;
    public final boolean hasStopTime;

    public TimerConfig(boolean includeTimer, boolean hasStopTime) {
        this.includeTimer = includeTimer;
        this.hasStopTime = hasStopTime;
    }
}
