/*
 * Registers or clears the handlers for four Flutter message channels in the ContactHostApi group:
 * upsertContact, upsertContacts, removeContact and clearContacts. setUp builds each channel from
 * the given BinaryMessenger, a name that StringFormat.channelName makes from the fixed prefix and
 * the suffix, and the single codec held lazily in messageCodec. With a non-null DelegatingAdapter,
 * each channel gets a ContactMessageHandler that carries that adapter and an index from 0 to 3, in
 * the order above. With null, every handler is removed, and calling setUp again replaces the
 * earlier handlers.
 */
package app.channel2;

import app.bridge2.DelegatingAdapter;
import kotlin.Lazy;
import kotlin.LazyKt;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import unnamed.StringFormat;

public final class ContactHostApiSetup {
    public static final ContactHostApiSetup INSTANCE = new ContactHostApiSetup();

    public static void setUp(ContactHostApiSetup contactHostApiSetup, BinaryMessenger binaryMessenger, final DelegatingAdapter delegatingAdapter) {
        // Dereferences the instance argument, so a null one throws NullPointerException before any
        // channel is touched.
        contactHostApiSetup.getClass();
        String channelSuffix = "";
        // A non-empty suffix gets a leading dot, so "a" becomes ".a" before it is joined to each
        // channel name.
        if (!channelSuffix.isEmpty()) {
            channelSuffix = ".".concat(channelSuffix);
        }
        BasicMessageChannel basicMessageChannel = new BasicMessageChannel(binaryMessenger, StringFormat.channelName("dev.flutter.pigeon.rtc_sdk.ContactHostApi.upsertContact", channelSuffix), (MessageCodec) messageCodec.getValue());
        if (delegatingAdapter != null) {
            // The index, here 0, is the only thing that tells this handler apart from the three
            // below, so it must stay paired with this channel name.
            basicMessageChannel.setMessageHandler(new ContactMessageHandler(delegatingAdapter, 0));
        } else {
            // Passing null unregisters any handler set earlier on this channel, which is how a
            // null adapter tears the API down.
            basicMessageChannel.setMessageHandler(null);
        }
        BasicMessageChannel basicMessageChannel2 = new BasicMessageChannel(binaryMessenger, StringFormat.channelName("dev.flutter.pigeon.rtc_sdk.ContactHostApi.upsertContacts", channelSuffix), (MessageCodec) messageCodec.getValue());
        if (delegatingAdapter != null) {
            basicMessageChannel2.setMessageHandler(new ContactMessageHandler(delegatingAdapter, 1));
        } else {
            basicMessageChannel2.setMessageHandler(null);
        }
        BasicMessageChannel basicMessageChannel3 = new BasicMessageChannel(binaryMessenger, StringFormat.channelName("dev.flutter.pigeon.rtc_sdk.ContactHostApi.removeContact", channelSuffix), (MessageCodec) messageCodec.getValue());
        if (delegatingAdapter != null) {
            basicMessageChannel3.setMessageHandler(new ContactMessageHandler(delegatingAdapter, 2));
        } else {
            basicMessageChannel3.setMessageHandler(null);
        }
        BasicMessageChannel basicMessageChannel4 = new BasicMessageChannel(binaryMessenger, StringFormat.channelName("dev.flutter.pigeon.rtc_sdk.ContactHostApi.clearContacts", channelSuffix), (MessageCodec) messageCodec.getValue());
        if (delegatingAdapter != null) {
            basicMessageChannel4.setMessageHandler(new ContactMessageHandler(delegatingAdapter, 3));
        } else {
            basicMessageChannel4.setMessageHandler(null);
        }
    }

    /**
     * Created on the first getValue and then reused, so all four channels share one codec
     * instance.
     */
    public static final Lazy messageCodec = LazyKt.lazy(() -> new unnamed.PigeonMessageCodec(2));
}
