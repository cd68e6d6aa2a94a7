/*
 * Connects eleven named Flutter message channels to a TelecomCallManager, or removes their
 * handlers, with every channel using the one lazily created codec. setUp computes a shared name
 * suffix and builds each channel from the messenger, its fixed name and getCodec(). It installs a
 * SystemCallMessageHandler that carries the manager and a selector when the manager is non-null,
 * and clears the handler otherwise. The registrations live in the messenger, so a later setUp on
 * the same messenger replaces them.
 */
package app.channel2;

import kotlin.Lazy;
import app.call.ui2.TelecomCallManager;
import kotlin.LazyKt;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

/** Registers the system call host methods on their Pigeon channels. */
public final class SystemCallHostApi {
    /**
     * Single shared instance. The class declares no instance fields.
     */
    public static final SystemCallHostApi instance = new SystemCallHostApi();

    /**
     * ValueSupplier kind 5 yields PigeonMessageCodec(8), the SystemIncomingCall codec, so any
     * custom types on these channels are encoded by it. The Dart side must use a matching codec.
     */
    public static final Lazy codec = LazyKt.lazy(new ValueSupplier(5));

    /**
     * Returns the same codec on every call and creates it on the first call.
     */
    public static MessageCodec getCodec() {
        return (MessageCodec) codec.getValue();
    }

    // The second handler argument selects the host method the channel forwards to.
    public static void setUp(SystemCallHostApi host, BinaryMessenger messenger, TelecomCallManager api) {
        // A non-empty suffix is appended to every name after a dot, and an empty one adds nothing.
        // The Dart side must build the same names.
        String channelSuffix = "" != null && !"".isEmpty() ? "." + "" : "";
        {
            // Each block makes a local channel, and only the messenger's registration under this
            // name persists.
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.SystemCallHostApi.isSystemCallSupported" + channelSuffix, getCodec());
            // A null manager clears the handler for this name, so setUp with a null manager
            // unregisters all eleven channels.
            if (api != null) {
                // The selector differs from the channel's position here. Across the eleven
                // channels each value from 0 to 10 is used exactly once.
                channel.setMessageHandler(new SystemCallMessageHandler(api, 2));
            } else {
                channel.setMessageHandler(null);
            }
        }
        {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.SystemCallHostApi.reportIncomingCall" + channelSuffix, getCodec());
            if (api != null) {
                channel.setMessageHandler(new SystemCallMessageHandler(api, 4));
            } else {
                channel.setMessageHandler(null);
            }
        }
        {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.SystemCallHostApi.setOnlineInComingCallBySystem" + channelSuffix, getCodec());
            if (api != null) {
                channel.setMessageHandler(new SystemCallMessageHandler(api, 5));
            } else {
                channel.setMessageHandler(null);
            }
        }
        {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.SystemCallHostApi.setIncomingCallRingtone" + channelSuffix, getCodec());
            if (api != null) {
                channel.setMessageHandler(new SystemCallMessageHandler(api, 6));
            } else {
                channel.setMessageHandler(null);
            }
        }
        {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.SystemCallHostApi.reportOutgoingCall" + channelSuffix, getCodec());
            if (api != null) {
                channel.setMessageHandler(new SystemCallMessageHandler(api, 7));
            } else {
                channel.setMessageHandler(null);
            }
        }
        {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.SystemCallHostApi.reportCallConnected" + channelSuffix, getCodec());
            if (api != null) {
                channel.setMessageHandler(new SystemCallMessageHandler(api, 8));
            } else {
                channel.setMessageHandler(null);
            }
        }
        {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.SystemCallHostApi.endSystemCall" + channelSuffix, getCodec());
            if (api != null) {
                channel.setMessageHandler(new SystemCallMessageHandler(api, 9));
            } else {
                channel.setMessageHandler(null);
            }
        }
        {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.SystemCallHostApi.setSystemCallHeld" + channelSuffix, getCodec());
            if (api != null) {
                channel.setMessageHandler(new SystemCallMessageHandler(api, 10));
            } else {
                channel.setMessageHandler(null);
            }
        }
        {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.SystemCallHostApi.setSystemCallMuted" + channelSuffix, getCodec());
            if (api != null) {
                channel.setMessageHandler(new SystemCallMessageHandler(api, 0));
            } else {
                channel.setMessageHandler(null);
            }
        }
        {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.SystemCallHostApi.setIncomingCallTimeoutSeconds" + channelSuffix, getCodec());
            if (api != null) {
                channel.setMessageHandler(new SystemCallMessageHandler(api, 1));
            } else {
                channel.setMessageHandler(null);
            }
        }
        {
            // Registered last, but block order does not matter, because each registration stands
            // alone under its own channel name.
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.SystemCallHostApi.takePendingRedialHandle" + channelSuffix, getCodec());
            if (api != null) {
                channel.setMessageHandler(new SystemCallMessageHandler(api, 3));
            } else {
                channel.setMessageHandler(null);
            }
        }
    }
}
