/*
 * Publishes the Flutter event sink to ScreenshotObserverHandler while a listener is attached and
 * clears it on cancel, so ScreenCaptureListener sends nothing without one.
 */
package app.media3;

import io.flutter.plugin.common.EventChannel;

public final class SinkStreamHandler implements EventChannel.StreamHandler {

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        ScreenshotObserverHandler.eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        ScreenshotObserverHandler.eventSink = null;
    }
}
