/*
 * Holds a Flutter BinaryMessenger with an empty prefix, plus a lazy codec shared by all instances
 * and built once by ValueSupplier kind 6.
 */
package app.channel2;

import io.flutter.plugin.common.BinaryMessenger;

public final class MessengerChannelApi2 {
    public final String prefix;
    public final BinaryMessenger messenger;

    public static final kotlin.Lazy messageCodec$delegate = kotlin.LazyKt.lazy(new app.channel2.ValueSupplier(6));

    public MessengerChannelApi2(BinaryMessenger messenger) {
        this.messenger = messenger;
        this.prefix = "";
    }
}
