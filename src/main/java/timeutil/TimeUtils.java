package timeutil;

import timing.TimeRange;
import timing.TimerConfig;

/** Reads the timer and stop-time delays of a timed run (see DurationCalculator.computeDelay). */
public final class TimeUtils {
    private TimeUtils() {
    }

    public static boolean hasTimer(TimerConfig config) {
        return config.includeTimer;
    }

    public static boolean hasStopTime(TimerConfig config) {
        return config.hasStopTime;
    }

    /** The delay until the timer ends, never negative. */
    public static Long timerDelay(TimeRange range) {
        return Math.max(0L, range.timerDelayMs);
    }

    /** The delay until the stop time, never negative. */
    public static Long stopDelay(TimeRange range) {
        return Math.max(0L, range.stopDelayMs);
    }
}
