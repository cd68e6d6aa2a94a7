/*
 * Adds call-level context to a FrameProducer. The call, publish controller, WHIP client, frame
 * source, token and processor config are stored so that the callback wrappers built in start and
 * stopInput can carry them. source and delegate are set to the same producer, so wrapped and
 * pass-through calls all reach one object.
 */
package app.rtc4;

import app.rtc3.WhipClient;
import app.webrtc.capture.EntryCallback;
import app.webrtc.capture.FrameProducer;
import app.webrtc.capture.FrameSource;
import app.webrtc.capture.FrameSource2;
import kotlin.jvm.functions.Function1;
import app.capture.ProcessorConfig;

/**
 * Wraps one frame producer. start and stopInput wrap the given callback, while cancel,
 * setReadyCallback, setOnStateChanged and getInput pass straight through.
 */
public final class InputRelay implements FrameProducer {
    public final FrameProducer source;
    public final RoomPublishController sink;
    public final WhipClient scheduler;
    public final FrameSource2 listener;
    public final RtcCallCore owner;
    /**
     * Given as is to each ScreenRequestCallback built in start.
     */
    public final Object token;
    public final ProcessorConfig timeout;
    /**
     * The same producer as source, used by the pass-through methods.
     */
    public final FrameProducer delegate;

    public InputRelay(FrameProducer frameProducer, RoomPublishController roomPublishController, WhipClient whipClient, FrameSource2 frameSource2, RtcCallCore rtcCallCore, Object obj, ProcessorConfig processorConfig) {
        this.source = frameProducer;
        this.sink = roomPublishController;
        this.scheduler = whipClient;
        this.listener = frameSource2;
        this.owner = rtcCallCore;
        this.token = obj;
        this.timeout = processorConfig;
        this.delegate = frameProducer;
    }

    @Override // app.webrtc.capture.FrameProducer
    public final void start(Function1 function1) {
        // The caller's callback goes into a ScreenRequestCallback along with the publish
        // controller, WHIP client, frame source, call and token, and the producer receives that
        // wrapper instead of function1 itself.
        this.source.start(new ScreenRequestCallback(this.sink, this.scheduler, this.listener, this.owner, this.token, function1));
    }

    @Override // app.webrtc.capture.FrameProducer
    public final void stopInput(Function1 function1) {
        FrameProducer source = this.source;
        // The stop callback is wrapped together with the processor config and this producer before
        // stopInput receives it.
        source.stopInput((Function1) new com.signify.hue.flutterreactiveble.d_2(this.timeout, source, function1, 10));
    }

    @Override // app.webrtc.capture.FrameProducer
    public final void cancel() {
        this.delegate.cancel();
    }

    @Override // app.webrtc.capture.FrameProducer
    public final void setReadyCallback(EntryCallback entryCallback) {
        this.delegate.setReadyCallback(entryCallback);
    }

    @Override // app.webrtc.capture.FrameProducer
    public final void setOnStateChanged(EntryCallback entryCallback) {
        this.delegate.setOnStateChanged(entryCallback);
    }

    @Override // app.webrtc.capture.FrameProducer
    public final FrameSource getInput() {
        return this.delegate.getInput();
    }
}
