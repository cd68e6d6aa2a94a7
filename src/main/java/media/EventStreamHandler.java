/*
 * Bridges a Flutter EventChannel to StreamOwner. Listening stores the sink in owner.eventSink, and
 * cancelling sets it back to null, so senders must expect null after a cancel.
 */
package media;

import io.flutter.plugin.common.EventChannel;

public final class EventStreamHandler implements EventChannel.StreamHandler {
    public final StreamOwner owner;

    public EventStreamHandler(StreamOwner streamOwner) {
        this.owner = streamOwner;
    }

    @Override
    public final void onCancel(Object obj) {
        this.owner.eventSink = null;
    }

    @Override
    public final void onListen(Object obj, EventChannel.EventSink eventSink) {
        this.owner.eventSink = eventSink;
    }
}
