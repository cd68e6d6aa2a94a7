/*
 * Keeps TimedCues in a list sorted by start time, with add placing a new cue after any cue whose
 * start is equal. getCuesAt collects the cues active at a time and orders them with defaultCues
 * before merging their cue lists. The next-start and previous-end queries scan forward and stop at
 * the first cue that starts after the time, which is only correct because of the sort order.
 * discardBefore removes cues that ended before a time. Every cue's active range is half-open,
 * [startTimeUs, endTimeUs).
 */
package app.timeline;

import checks.Checks;
import collections.BooleanMessage;
import collections.CommDeviceListener;
import collections.DeviceCallback;
import collections.DownsampleTask;
import collections.JoinChannelRequest;
import collections.SevenFieldRecord;
import collections.TaggedRecord;
import subtitles.TimedCues;

import java.util.ArrayList;

@SuppressWarnings({"unused"})
public final class ListEventTimeline implements EventTimeline {

  // This equals Long.MIN_VALUE + 1, so it stays distinct from the Long.MIN_VALUE that
  // getNextStartTime returns when it finds no edge.
  private static final long TIME_UNSET = -9223372036854775807L;

  public final ArrayList<TimedCues> events;
  // The ordering combines key DispatchAdapter(0), which reads startTimeUs, with NATURAL, and key
  // DispatchAdapter(1), which reads durationUs, with REVERSED.
  public static final DownsampleTask defaultCues = new DownsampleTask(
          new SevenFieldRecord(new DispatchAdapter(0), CommDeviceListener.NATURAL),
          new SevenFieldRecord(new DispatchAdapter(1), CommDeviceListener.REVERSED));

  public ListEventTimeline() {
    events = new ArrayList<>();
  }

  @Override
  public boolean add(TimedCues newCue, long eventTimeUs) {
    long startTimeUs = newCue.startTimeUs;
    Checks.checkArgument(startTimeUs != TIME_UNSET);
    Checks.checkArgument(newCue.durationUs != TIME_UNSET);
    // The result reports only whether the cue is active at eventTimeUs; the cue is inserted either
    // way. With start 100 and end 200, an event time of 200 gives false.
    boolean shouldAdd = startTimeUs <= eventTimeUs && eventTimeUs < newCue.endTimeUs;
    // Find index of earliest remaining cue that starts after new cue.
    int index = events.size();
    // The scan runs backward to find the slot after the last cue whose start is not greater. With
    // starts [10, 20, 20, 30] and a new start of 20, i=3 sets index 3, then i=2 matches and keeps
    // index 3. An empty list inserts at 0.
    for (var i = events.size() - 1; i >= 0; i--) {
      if (startTimeUs >= events.get(i).startTimeUs) {
        index = i + 1;
        break;
      }
      index = i;
    }
    events.add(index, newCue);
    return shouldAdd;
  }

  @Override
  public BooleanMessage getCuesAt(long timeUs) {
    // Find any currently active cues.
    if (!events.isEmpty() && timeUs >= events.get(0).startTimeUs) {
      // Record any cues active up until reaching the first cue that starts after timeUs.
      ArrayList<TimedCues> cuesAtTime = new ArrayList<>();
      for (var i = 0; i < events.size(); i++) {
        TimedCues cue = events.get(i);
        if (timeUs >= cue.startTimeUs && timeUs < cue.endTimeUs) {
          cuesAtTime.add(cue);
        }
        // The break comes after the active test, so a cue that starts after timeUs is never added,
        // and because of the sort order no later cue can be active.
        if (timeUs < cue.startTimeUs) {
          break;
        }
      }

      // Sort cues active at timeUs
      DeviceCallback sortedCuesAtTime = BooleanMessage.sortedCopy(cuesAtTime, defaultCues);
      JoinChannelRequest builder = BooleanMessage.builder();
      for (int i = 0; i < sortedCuesAtTime.size; i++) {
        builder.add(((TimedCues) sortedCuesAtTime.get(i)).cues);
      }
      return builder.build();
    }
    TaggedRecord emptyIterator = BooleanMessage.emptyIterator;
    // Returned when the list is empty or timeUs comes before the first start.
    return DeviceCallback.EMPTY;
  }

  @Override
  public long getNextStartTime(long timeUs) {
    // Find the earliest timeline edit after timeUs.
    long nextEditTimeUs = TIME_UNSET;
    for (var i = 0; i < events.size(); i++) {
      long editStartTimeUs = events.get(i).startTimeUs;
      long editEndTimeUs = events.get(i).endTimeUs;
      // For cues [0,100), [50,80) and [120,200) at time 60, the first two are active, giving
      // min(100, 80) = 80. The third starts after 60, giving min(80, 120) = 80, and the loop
      // breaks, so the method returns 80.
      if (timeUs >= editStartTimeUs) {
        if (timeUs < editEndTimeUs) {
          if (nextEditTimeUs == TIME_UNSET) {
            nextEditTimeUs = editEndTimeUs;
          } else {
            nextEditTimeUs = Math.min(nextEditTimeUs, editEndTimeUs);
          }
        } // else, edit already ended.
      } else {
        if (nextEditTimeUs == TIME_UNSET) {
          nextEditTimeUs = editStartTimeUs;
        } else {
          nextEditTimeUs = Math.min(nextEditTimeUs, editStartTimeUs);
        }
        break; // No active or subsequent edits. Can return early.
      }
    }
    // Long.MIN_VALUE means there is neither an active cue nor a later one.
    return nextEditTimeUs != TIME_UNSET ? nextEditTimeUs : Long.MIN_VALUE;
  }

  @Override
  public long getPreviousEndTime(long timeUs) {
    // Find the latest timeline edit start before timeUs.
    long previousEditTimeUs = TIME_UNSET;
    // For cues [0,50), [40,90) and [100,150) at time 70, the result starts at 0, the first cue's
    // end raises it to 50, and the second cue's start of 40 leaves it at 50. The third cue breaks
    // the loop, so the method returns 50. An empty list, or a time before the first start, returns
    // TIME_UNSET.
    if (!events.isEmpty() && timeUs >= events.get(0).startTimeUs) {
      previousEditTimeUs = events.get(0).startTimeUs;
      for (var j = 0; j < events.size(); j++) {
        long editStartTimeUs = events.get(j).startTimeUs;
        long editEndTimeUs = events.get(j).endTimeUs;
        if (editEndTimeUs <= timeUs) {
          previousEditTimeUs = Math.max(previousEditTimeUs, editEndTimeUs);
        } else if (editStartTimeUs <= timeUs) {
          previousEditTimeUs = Math.max(previousEditTimeUs, editStartTimeUs);
        } else {
          // No active or preceding edits. Can return early.
          break;
        }
      }
    }
    return previousEditTimeUs;
  }

  @Override
  public void discardBefore(long timeUs) {
    for (var i = 0; i < events.size(); i++) {
      long subtitleStartTimeUs = events.get(i).startTimeUs;
      // Only cues that ended strictly before timeUs are removed, so a cue ending at 100 survives
      // discardBefore(100). The decrement below keeps the index on the element that moved into the
      // removed slot.
      if (timeUs > subtitleStartTimeUs && timeUs > events.get(i).endTimeUs) {
        events.remove(i);
        i--;
      } else if (timeUs < subtitleStartTimeUs) {
        break; // Subsequent subtitle must start after timeUs. Can return early.
      }
    }
  }

  @Override
  public void clear() {
    events.clear();
  }
}
