/*
 * A Function0 whose invoke returns one of many unrelated results, chosen by the kind number given
 * at construction. The results include Pigeon codecs, side effects that return Unit, a main-thread
 * Handler, random UUID strings, shared codec singletons, a size constant, kotlinx.serialization
 * JSON descriptors and timestamps. Instances are handed to kotlin lazy, so a kind used that way
 * runs once per lazy holder. Any kind outside 0 to 23 falls through to the final timestamp.
 */
package app.channel2;

import com.example.rtc_sdk.presentation.CallScreenActivity;

import app.avatar.ParticipantGridView;
import app.call.ui.PresentationState;
import app.other.ImageDownloader;
import codec.ApiMessageCodec;
import codec.DefaultMessageCodec;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MessageCodec;

import java.util.UUID;

import org.webrtc.SellyAudioMixer;

public final class ValueSupplier implements kotlin.jvm.functions.Function0<Object> {
    private final int kind;

    public ValueSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        final int kind = this.kind;
        // Kinds 0 to 7 each create a new PigeonMessageCodec. Pairs such as 1 and 2 pass the same
        // argument but still yield separate codec objects.
        if (kind == 0) {
            return new unnamed.PigeonMessageCodec(5);
        }
        if (kind == 1) {
            return new unnamed.PigeonMessageCodec(6);
        }
        if (kind == 2) {
            return new unnamed.PigeonMessageCodec(6);
        }
        if (kind == 3) {
            return new unnamed.PigeonMessageCodec(7);
        }
        if (kind == 4) {
            return new unnamed.PigeonMessageCodec(8);
        }
        if (kind == 5) {
            return new unnamed.PigeonMessageCodec(8);
        }
        if (kind == 6) {
            return new unnamed.PigeonMessageCodec(9);
        }
        if (kind == 7) {
            return new unnamed.PigeonMessageCodec(9);
        }
        if (kind == 8) {
            return SellyAudioMixer.monotonicTimeUs();
        }
        if (kind == 9) {
            // Kind 9 sends a message on the onFirstLocalVideoFrame channel of the current bridge
            // API. Without a bridge API it sends nothing and still returns Unit.
            DeviceHostApi api = PresentationState.INSTANCE.getBridgeApi();
            if (api != null) {
                String prefix = api.channelNameSuffix;
                // Builds the suffix the same way as RtcHostApi.setUp: an empty value stays empty,
                // and "abc" becomes ".abc".
                String channelName = "dev.flutter.pigeon.rtc_sdk.CameraFlutterApi.onFirstLocalVideoFrame"
                        + (prefix.length() > 0 ? ".".concat(prefix) : "");
                new BasicMessageChannel<>(api.messenger, channelName, (MessageCodec) DeviceHostApi.codec.getValue())
                        .send(null, new com.pedro.library.base.e_2(channelName, 4));
            }
            return kotlin.Unit.INSTANCE;
        }
        if (kind == 10) {
            // Kind 10 always clears the pending values first. A null activity or a null grid skips
            // only the reset.
            PresentationState.INSTANCE.getPendingValues().clear();
            CallScreenActivity activity = PresentationState.INSTANCE.getCallScreen();
            if (activity != null) {
                ParticipantGridView participantGrid = activity.getCallView();
                if (participantGrid != null) {
                    participantGrid.reset();
                }
            }
            return kotlin.Unit.INSTANCE;
        }
        if (kind == 11) {
            // Kind 11 clears both pending fields and removes the queued task only when at least
            // one of the fields is set.
            if (ImageDownloader.pendingRequest != null || ImageDownloader.pendingCallback != null) {
                ImageDownloader.pendingRequest = null;
                ImageDownloader.pendingCallback = null;
                ImageDownloader.handler.removeCallbacks(ImageDownloader.pendingTask);
            }
            return kotlin.Unit.INSTANCE;
        }
        if (kind == 12) {
            return new android.os.Handler(android.os.Looper.getMainLooper());
        }
        if (kind == 13) {
            return UUID.randomUUID().toString();
        }
        if (kind == 14) {
            return UUID.randomUUID().toString();
        }
        if (kind == 15) {
            return UUID.randomUUID().toString();
        }
        if (kind == 16) {
            return DefaultMessageCodec.INSTANCE;
        }
        if (kind == 17) {
            return ApiMessageCodec.INSTANCE;
        }
        if (kind == 18) {
            // Evaluates to 33554432.
            return Integer.valueOf(32 * 1024 * 1024);
        }
        if (kind == 19) {
            return kotlinx.serialization.json.JsonPrimitiveSerializer.INSTANCE.getDescriptor();
        }
        if (kind == 20) {
            return kotlinx.serialization.json.JsonNullSerializer.INSTANCE.getDescriptor();
        }
        if (kind == 21) {
            // JsonLiteralSerializer is internal to kotlinx.serialization; this builds the same
            // descriptor through the public API.
            return kotlinx.serialization.descriptors.SerialDescriptorsKt.PrimitiveSerialDescriptor(
                    "kotlinx.serialization.json.JsonLiteral", kotlinx.serialization.descriptors.PrimitiveKind.STRING.INSTANCE);
        }
        if (kind == 22) {
            return kotlinx.serialization.json.JsonObjectSerializer.INSTANCE.getDescriptor();
        }
        if (kind == 23) {
            return kotlinx.serialization.json.JsonArraySerializer.INSTANCE.getDescriptor();
        }
        // Default for every other kind: System.nanoTime divided by 1000, so 5,000,000 ns gives
        // 5000. The origin of nanoTime is arbitrary, so these values are meaningful only as
        // differences.
        return Long.valueOf(System.nanoTime() / 1000L);
    }
}
