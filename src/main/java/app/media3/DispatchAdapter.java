package app.media3;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.ConnectivityMonitor;
import com.bumptech.glide.manager.ConnectivityMonitorFactory;

import org.webrtc.SellyAudioMixer;
import org.webrtc.audio.SellyAudioDeviceModule;

import java.util.Collections;
import java.util.List;

import anim.keyframe.CountdownState;
import app.channel2.ChannelError;
import app.channel2.RtcVendorException;
import io.flutter.plugin.common.BasicMessageChannel;

/**
 * Callback whose role is picked by kind, fixed at construction; target must have the type that
 * kind expects, or a ClassCastException is thrown. 0: Glide connectivity monitors (the image
 * module's), 10: held for a WhipClient, 11: the RtcVendorHostApi.activate channel (target is the
 * vendor selector), 12: capture-origin marks of the audio device module, passed to the mixer.
 */
public final class DispatchAdapter implements ConnectivityMonitorFactory,
        BasicMessageChannel.MessageHandler<Object>, SellyAudioDeviceModule.CaptureOriginObserver {
    public final Object target;
    public final int kind;

    public DispatchAdapter(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    /** Glide watches no connectivity changes: every monitor it asks for does nothing. */
    @NonNull
    @Override
    public ConnectivityMonitor build(@NonNull Context context, @NonNull ConnectivityMonitor.ConnectivityListener listener) {
        return new NoOpConnectivityMonitor();
    }

    /**
     * activate(vendor): a success reply is a one-element list holding null, a failure a
     * three-element list of code, message and details.
     */
    @Override
    public void onMessage(Object message, @NonNull BasicMessageChannel.Reply<Object> reply) {
        CountdownState api = (CountdownState) target;
        String vendor = (String) ((List<?>) message).get(0);
        List<Object> wrapped;
        try {
            api.selectBackend(vendor);
            wrapped = Collections.singletonList(null);
        } catch (Throwable exception) {
            if (exception instanceof ChannelError) {
                ChannelError error = (ChannelError) exception;
                wrapped = java.util.Arrays.asList(error.getCode(), error.getMessage(), error.getDetails());
            } else if (exception instanceof RtcVendorException) {
                RtcVendorException error = (RtcVendorException) exception;
                wrapped = java.util.Arrays.asList(error.vendor, error.getMessage(), null);
            } else {
                wrapped = java.util.Arrays.asList(exception.getClass().getSimpleName(), exception.toString(),
                        "Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception));
            }
        }
        reply.reply(wrapped);
    }

    /** The audio device module's capture-origin marks go straight to the mixer. */
    @Override
    public void onFrame(long elapsedRealtimeNs, boolean activeAudioData) {
        ((SellyAudioMixer) target).recordCaptureOrigin(elapsedRealtimeNs, activeAudioData);
    }
}
