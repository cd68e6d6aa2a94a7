/*
 * Connects a Flutter event channel to SpeechRecorder: onListen stores the sink in the recorder's
 * public eventSink field, and onCancel sets that field back to null.
 */
package app.media3;

import io.flutter.plugin.common.EventChannel;

/** Routes {@link SpeechRecorder}'s event channel listener callbacks into its eventSink. */
public final class EventStreamHandler implements EventChannel.StreamHandler {
    public final SpeechRecorder recorder;

    public EventStreamHandler(SpeechRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        recorder.eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        recorder.eventSink = null;
    }
}
