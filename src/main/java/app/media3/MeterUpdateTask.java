/*
 * Carries one meter reading from SpeechRecorder. When run, it sends the reading to Flutter as a
 * progress event map through the recorder's event sink.
 */
package app.media3;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import io.flutter.plugin.common.EventChannel;

/**
 * Runnable to update meter data.
 */
public final class MeterUpdateTask implements Runnable {
    public final int durationMs;
    public final double decibel;
    public final double meterLevel;
    public final SpeechRecorder owner;

    public MeterUpdateTask(SpeechRecorder owner, int durationMs, double decibel, double meterLevel) {
        this.owner = owner;
        this.durationMs = durationMs;
        this.decibel = decibel;
        this.meterLevel = meterLevel;
    }

    @Override
    public void run() {
        // The sink is read when the task runs, not when it was created, so a sink cleared in
        // between means the reading is dropped.
        EventChannel.EventSink eventSink = owner.eventSink;
        if (eventSink != null) {
            Map<String, Object> map = MapsKt.mapOf(
                    new Pair<>("type", "progress"),
                    new Pair<>("durationMs", durationMs),
                    new Pair<>("decibel", decibel),
                    new Pair<>("meterLevel", meterLevel)
            );
            eventSink.success(map);
        }
    }
}
