/*
 * Pairs a data payload with its start and end times. Only playbackPosition can change after
 * construction, and it starts at 0.
 */
package media.output;

import app.support.GradeKind;

public final class TimedSample {
    public final GradeKind data;
    public final long endTime;
    public long playbackPosition;
    public final long startTime;

    public TimedSample(GradeKind data, long startTime, long endTime) {
        this.data = data;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
