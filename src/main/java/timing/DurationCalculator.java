package timing;

import config.ConfigHolder;
import timeutil.TimeUtils;

public final class DurationCalculator {

    public Object extra;
    public Object tag;
    public Object output;
    public Object input;
    public Object owner;
    public Object state;
    public Object configHolder;
    public Object timeRange;

    public DurationCalculator() {
    }

    /**
     * The QoE session hooks layout (QoeRuntime.hooks, read by JsonBatchWriter.startSession): the
     * record sink, the identity source, the primary and secondary writers, the session id factory,
     * the quality policy supplier, the snapshot store and the delayed-task scheduler, in that order.
     */
    public DurationCalculator(Object extra, Object tag, Object output, Object input, Object owner, Object state,
            Object configHolder, Object timeRange) {
        this.extra = extra;
        this.tag = tag;
        this.output = output;
        this.input = input;
        this.owner = owner;
        this.state = state;
        this.configHolder = configHolder;
        this.timeRange = timeRange;
    }

    /**
     * Returns the smaller of the timer delay and the stop delay, or Long.MAX_VALUE when neither is
     * configured. For example, a timer of 5000 and a stop of 3000 gives 3000.
     */
    public long computeDelay() {
        TimeRange range = (TimeRange) this.timeRange;
        TimerConfig config = (TimerConfig)((ConfigHolder) this.configHolder).settings;
        long maxDelayMills = Long.MAX_VALUE;
        long stopDelay = Long.MAX_VALUE;
        config.getClass();

        // include timer
        if (TimeUtils.hasTimer(config)) {
            maxDelayMills = (Long) TimeUtils.timerDelay(range);
        }

        // has stop time
        config.getClass();
        if (TimeUtils.hasStopTime(config)) {
            stopDelay = (Long) TimeUtils.stopDelay(range);
        }

        long delayMills = Math.min(maxDelayMills, stopDelay);
        return delayMills;
    }
}
