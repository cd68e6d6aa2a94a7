/*
 * Defines a store of timed cues that can be added, queried for the cues active at a time, searched
 * for the next or previous edge, pruned of old cues and cleared.
 */
package app.timeline;

import collections.BooleanMessage;
import subtitles.TimedCues;

/** @noinspection unused*/
public interface EventTimeline {
    boolean add(TimedCues cue, long timeUs);
    void clear();
    BooleanMessage getCuesAt(long timeUs);
    long getNextStartTime(long timeUs);
    long getPreviousEndTime(long timeUs);
    void discardBefore(long timeUs);
}
