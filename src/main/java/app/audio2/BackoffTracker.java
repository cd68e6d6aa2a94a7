/*
 * Holds retry progress against a fixed ladder of thresholds: restart clears the step index and all
 * timing fields, reset does so with both times at -1, and snapshot packs part of the state into a
 * RetryState.
 */
package app.audio2;

import app.support.PendingRetry;

public final class BackoffTracker {
    public final long[] thresholds;
    public long startTime;
    public long endTime;
    public int index;
    public Long startedAt;
    public Long lastAt;
    public Long deadline;
    public boolean active;
    public PendingRetry pendingUpdate;
    public boolean flag;

    public BackoffTracker() {
        // Each threshold doubles the previous one, from 250000 up to 4000000.
        long[] thresholds = new long[5];
        thresholds[0] = 250000;
        thresholds[1] = 500000;
        thresholds[2] = 1000000;
        thresholds[3] = 2000000;
        thresholds[4] = 4000000;
        this.thresholds = thresholds;
        this.startTime = -1;
        this.endTime = -1;

        // Requires a non-empty ladder of positive values, else IllegalArgumentException; the fixed
        // array above always passes.
        boolean validNonEmpty = false;
        if (thresholds.length != 0) {
            boolean allGreaterThanZero = true;
            for (long threshold : thresholds) {
                if (threshold <= 0) {
                    allGreaterThanZero = false;
                    break;
                }
            }
            validNonEmpty = allGreaterThanZero;
        }

        if (!validNonEmpty) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    public final synchronized void reset() {
        restart(-1, -1);
    }

    public final void restart(long nextTime, long lastAttempt) {
        this.startTime = nextTime;
        this.endTime = lastAttempt;
        this.index = 0;
        this.startedAt = null;
        this.lastAt = null;
        this.deadline = null;
        this.active = false;
        this.pendingUpdate = null;
        this.flag = false;
    }

    public final RetryState snapshot() {
        // Only the start and end times, index, startedAt, flag and active are copied; lastAt,
        // deadline and pendingUpdate are left out.
        return new RetryState(this.startTime, this.endTime, this.index, this.startedAt, this.flag, this.active);
    }
}
