/*
 * Wraps an optional QoeBatch together with timing fields, a session id and fallback values for
 * when no batch is attached. getSessionId and getEventCount read the batch when one is attached
 * and use fallbackId and fallbackCount otherwise. buildSummary turns the session into a
 * StoredQoeBatch whose priority comes from its most important event. copyWith builds a new
 * instance with new timing values; attempts always starts again at 0 because only the constructor
 * sets it.
 */
package qoe;

import java.util.Iterator;

public final class QoeSession {
    public final QoeBatch context;
    public final long startedAt;
    public final int sequence;
    public final long duration;
    /**
     * Volatile, so a value written by one thread is seen by others that read it, buildSummary and
     * copyWith included.
     */
    public volatile String sessionId;
    public int attempts;
    public final long lastActive;
    public boolean flagged;
    public final String fallbackId;
    public final int fallbackCount;

    /**
     * Flag bits: 0x80 set makes flagged false, 256 set makes fallbackId null, 512 set makes
     * fallbackCount 0. For example, flags 0x300 keep flagged true and clear both fallbacks.
     */
    public QoeSession(QoeBatch context, long startedAt, int sequence, long duration, String sessionId,
            long lastActive, String fallbackId, int fallbackCount, int flags) {
        this(context, startedAt, sequence, duration, sessionId, lastActive,
                (flags & 0x80) == 0, (flags & 256) != 0 ? null : fallbackId, (flags & 512) != 0 ? 0 : fallbackCount);
    }

    /**
     * Throws IllegalArgumentException when neither a batch id nor fallbackId is present.
     */
    public final String getSessionId() {
        QoeBatch batch = this.context;
        String result;
        if (batch != null && (result = batch.batchId) != null) {
            return result;
        } else {
            String value = this.fallbackId;
            if (value != null) {
                return value;
            }
            throw new IllegalArgumentException("Required value was null.");
        }
    }

    public final int getEventCount() {
        QoeBatch batch = this.context;
        if (batch != null) {
            return batch.events.size();
        } else {
            return this.fallbackCount;
        }
    }

    /**
     * The argument order differs from the constructor's, with sequence before startedAt. sessionId
     * is read once and copied; attempts is not carried over.
     */
    public final QoeSession copyWith(int newSequence, long newStartedAt, long newDuration, long newLastActive) {
        return new QoeSession(
                this.context, newStartedAt, newSequence, newDuration, this.sessionId, newLastActive,
                this.flagged, this.fallbackId, this.fallbackCount);
    }

    /**
     * Priority of each event: SESSION_END or any error event gives 3, SESSION_START 2, EVENT 1 and
     * anything else 0. The highest wins, and no batch or an empty batch gives 0.
     */
    public final StoredQoeBatch buildSummary(long now) {
        int priority = 0;
        QoeBatch batch = this.context;
        if (batch != null) {
            Iterator iterator = batch.events.iterator();
            Integer maxPriority;
            if (!iterator.hasNext()) {
                maxPriority = null;
            } else {
                QoeQueuedRecord first = (QoeQueuedRecord) iterator.next();
                QoeRecord firstRecord = first.record;
                int priorityValue;
                if (!(firstRecord.type != ReportType.SESSION_END && !firstRecord.isErrorEvent())) {
                    priorityValue = 3;
                } else {
                    ReportType type = first.record.type;
                    priorityValue = (type != ReportType.SESSION_START)
                            ? (type == ReportType.EVENT) ? 1 : 0
                            : 2;
                }
                maxPriority = priorityValue;

                while (iterator.hasNext()) {
                    QoeQueuedRecord next = (QoeQueuedRecord) iterator.next();
                    QoeRecord nextRecord = next.record;
                    int nextPriority;
                    if (!(nextRecord.type != ReportType.SESSION_END && !nextRecord.isErrorEvent())) {
                        nextPriority = 3;
                    } else {
                        ReportType nextType = next.record.type;
                        nextPriority = (nextType != ReportType.SESSION_START)
                                ? (nextType == ReportType.EVENT) ? 1 : 0
                                : 2;
                    }
                    // Replaces the running maximum only when the new priority is strictly greater.
                    if (((Comparable) maxPriority).compareTo(Integer.valueOf(nextPriority)) < 0) {
                        maxPriority = Integer.valueOf(nextPriority);
                    }
                }
            }
            if (maxPriority != null) {
                priority = maxPriority;
            }
        }

        // Priority 0 adds 600000 ms, 1 adds 3600000 ms, and 2 or 3 add 86400000 ms. For example, a
        // batch with an EVENT and a SESSION_START has priority 2, so its fifth argument is now +
        // 86400000.
        long delay;
        if (priority == 0) {
            delay = 600000L;
        } else if (priority != 1) {
            delay = 86400000L;
        } else {
            delay = 3600000L;
        }

        // Both ids must be present; getSessionId and the null check below throw
        // IllegalArgumentException otherwise.
        String id = this.getSessionId();
        String currentSessionId = this.sessionId;
        if (currentSessionId == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        // The same now fills the fourth and sixth arguments.
        return new StoredQoeBatch(
                id,
                currentSessionId,
                this.getEventCount(),
                now,
                now + delay,
                now,
                priority);
    }

    public QoeSession(QoeBatch context, long startedAt, int sequence, long duration, String sessionId,
            long lastActive, boolean flagged, String fallbackId, int fallbackCount) {
        super();
        this.context = context;
        this.startedAt = startedAt;
        this.sequence = sequence;
        this.duration = duration;
        this.sessionId = sessionId;
        this.attempts = 0;
        this.lastActive = lastActive;
        this.flagged = flagged;
        this.fallbackId = fallbackId;
        this.fallbackCount = fallbackCount;
    }
}
