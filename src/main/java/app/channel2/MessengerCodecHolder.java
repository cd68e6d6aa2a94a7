/*
 * Holds a BinaryMessenger with an always-empty channel prefix. It also holds a class-wide lazy
 * codec whose value comes from ValueSupplier(1) on the first getValue.
 */
package app.channel2;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * MessengerCodecHolder — pigeon codec에 접근하기 위한 holder.
 */
public final class MessengerCodecHolder {
    public final BinaryMessenger messenger;
    public final String channelPrefix;
    public static final kotlin.Lazy codec;
    
    public MessengerCodecHolder(BinaryMessenger messenger) {
        super();
        this.messenger = messenger;
        this.channelPrefix = "";
    }
    
    static {
        codec = kotlin.LazyKt.lazy(new ValueSupplier(1));
    }
}
