package scheduling;

import java.util.Map;

import timing.SchedulerClock;

/** The scheduling policy of each priority, with the clock the delays are counted on. */
public final class SchedulerConfig {
    public final SchedulerClock clock;
    public final Map values;

    public SchedulerConfig(SchedulerClock clock, Map values) {
        this.clock = clock;
        this.values = values;
    }
}
