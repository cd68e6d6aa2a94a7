/*
 * Adapts one stored target to many callback interfaces, and each callback forwards to a static
 * method on another class after casting the target to the type that method takes. For accept,
 * onSuccess and attachCompleter, the type code chooses which static method runs and which cast is
 * applied. All other callbacks have a single destination and ignore the type. The target is never
 * checked at construction, so a type code that does not agree with the target's class only fails,
 * with a ClassCastException, when the callback fires. A single instance can serve several
 * interfaces, but each switch reads the type code on its own terms.
 */
package app.dispatch;

import androidx.camera.core.impl.CameraRepository;
import androidx.camera.core.impl.ImageReaderProxy;
import androidx.camera.core.impl.LiveDataObservable;
import androidx.camera.extensions.ExtensionsManager;
import androidx.camera.extensions.internal.compat.workaround.CaptureOutputSurfaceForCaptureProcessor;
import androidx.camera.video.internal.audio.AudioSource;
import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.auth.FirebaseAuthCredentialsProvider;
import com.google.firebase.firestore.core.Transaction;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;
import com.pedro.encoder.Frame;
import com.pedro.encoder.input.audio.GetMicrophoneData;
import com.pedro.encoder.input.decoder.AudioDecoderInterface;
import com.pedro.encoder.input.decoder.VideoDecoderInterface;
import com.pedro.encoder.input.sources.audio.AudioFileSource;
import com.pedro.encoder.input.sources.video.VideoFileSource;
import com.pedro.library.base.OnlyAudioBase;
import com.pedro.library.base.StreamBase;
import com.pedro.library.base.recording.RecordController;
import com.pedro.library.util.SensorRotationManager;
import com.pedro.library.view.GlStreamInterface;
import com.signify.hue.flutterreactiveble.PluginController;
import com.signify.hue.flutterreactiveble.ble.DeviceConnector;

import okhttp3.EventListener;

import reactive.ValueConsumer;

// Routes callbacks of many listener interfaces to the target selected by the type code.
public final class ListenerAdapter implements OnSuccessListener, EventListener.Factory, CallbackToFutureAdapter.Resolver,
        ImageReaderProxy.OnImageAvailableListener, Deferred.DeferredHandler, Continuation, AudioDecoderInterface,
        VideoDecoderInterface, GetMicrophoneData, RecordController.RequestKeyFrame,
        SensorRotationManager.RotationChangedListener, ValueConsumer {
    /**
     * The same code means different things in different methods: code 2 reaches CameraRepository.b
     * in attachCompleter, while accept sends it to DeviceConnector.a by default.
     */
    public final int type;
    /**
     * Held as a plain Object and cast on every call, so its class has to match whatever the
     * current type code selects.
     */
    public final Object target;

    public ListenerAdapter(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public void accept(Object other) {
        // Codes 16 through 28 each reach one PluginController method, and the target is cast to
        // the class that method needs. Any other code, including 0, goes to DeviceConnector.a.
        switch (type) {
            case 16:
                PluginController.A((com.signify.hue.flutterreactiveble.b_2) target, other);
                break;
            case 17:
                PluginController.k((com.signify.hue.flutterreactiveble.b_2) target, other);
                break;
            case 18:
                PluginController.z((com.signify.hue.flutterreactiveble.c_2) target, other);
                break;
            case 19:
                PluginController.j((com.signify.hue.flutterreactiveble.b_2) target, other);
                break;
            case 20:
                PluginController.e((com.signify.hue.flutterreactiveble.d_2) target, other);
                break;
            case 21:
                PluginController.x((com.signify.hue.flutterreactiveble.a_2) target, other);
                break;
            case 22:
                PluginController.i((com.signify.hue.flutterreactiveble.d_2) target, other);
                break;
            case 23:
                PluginController.h((com.signify.hue.flutterreactiveble.c_2) target, other);
                break;
            case 24:
                PluginController.v((com.signify.hue.flutterreactiveble.e_2) target, other);
                break;
            case 25:
                PluginController.t((com.signify.hue.flutterreactiveble.e_2) target, other);
                break;
            case 26:
                PluginController.o((com.signify.hue.flutterreactiveble.a_2) target, other);
                break;
            case 27:
                PluginController.c((com.signify.hue.flutterreactiveble.b_2) target, other);
                break;
            case 28:
                PluginController.q((com.signify.hue.flutterreactiveble.d_2) target, other);
                break;
            default: DeviceConnector.a((com.signify.hue.flutterreactiveble.ble.b_2) target, other); break;
        }
    }

    @Override
    public void onSuccess(Object result) {
        // Codes 0 and 7 treat the target as a PluginContextHolder, and every other code treats it
        // as a handlers.ResultCallback. Both receive the result unchanged.
        switch (type) {
            case 0:
            case 7:
                ((PluginContextHolder) target).invoke(result);
                break;
            default:
                ((handlers.ResultCallback) target).invoke(result);
                break;
        }
    }
    @Override
    public Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        // Codes 2, 3 and 4 pick CameraRepository, LiveDataObservable and ExtensionsManager, and
        // any other code picks AudioSource. The returned value passes straight back to
        // CallbackToFutureAdapter as the completer tag.
        switch (type) {
            case 2: return CameraRepository.b((CameraRepository) target, completer);
            case 3: return LiveDataObservable.a((LiveDataObservable) target, completer);
            case 4: return ExtensionsManager.b((ExtensionsManager) target, completer);
            default: return AudioSource.a((AudioSource) target, completer);
        }
    }

    /**
     * The callbacks below ignore the type code, so an adapter built with any code forwards them to
     * the same destination.
     */
    @Override    public void handle(Provider provider) { FirebaseAuthCredentialsProvider.b((FirebaseAuthCredentialsProvider) target, provider); }
    @Override    public void inputPCMData(Frame frame) { OnlyAudioBase.a((OnlyAudioBase) target, frame); }
    /**
     * In this case and in onVideoDecoderFinished, the target is cast to a source-package type
     * rather than to the class that owns the static method.
     */
    @Override    public void onAudioDecoderFinished() { AudioFileSource.c((com.pedro.encoder.input.sources.audio.a_2) target); }
    @Override    public void onImageAvailable(ImageReaderProxy imageReader) { CaptureOutputSurfaceForCaptureProcessor.a((CaptureOutputSurfaceForCaptureProcessor) target, imageReader); }
    @Override    public void onRequestKeyFrame() { StreamBase.f((StreamBase) target); }
    @Override    public void onRotationChanged(int rotation, boolean rotationEnabled) { GlStreamInterface.h((GlStreamInterface) target, rotation, rotationEnabled); }
    @Override    public void onVideoDecoderFinished() { VideoFileSource.a((com.pedro.encoder.input.sources.video.a_2) target); }
    /**
     * The Continuation result is whatever Transaction.a returns for this task.
     */
    @Override    public Object then(Task task) { return Transaction.a((Transaction) target, task); }

}
