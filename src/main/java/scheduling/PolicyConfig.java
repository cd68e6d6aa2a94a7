package scheduling;

import java.util.Set;

/** How one priority's jobs are scheduled: the first delay, the longest delay and the conditions. */
public final class PolicyConfig {
    public final long delta;
    public final long maxAllowedDelay;
    public final Set flags;

    public PolicyConfig(long delta, long maxAllowedDelay, Set flags) {
        this.delta = delta;
        this.maxAllowedDelay = maxAllowedDelay;
        this.flags = flags;
    }
}
