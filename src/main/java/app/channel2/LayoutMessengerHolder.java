/*
 * Pairs a BinaryMessenger with an always-empty channel prefix. It also holds a class-wide lazy
 * PigeonMessageCodec that is built on its first getValue, not when the class loads.
 */
package app.channel2;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * LayoutMessengerHolder — pigeon codec에 접근하기 위한 holder.
 */
public final class LayoutMessengerHolder {
    public final BinaryMessenger messenger;
    public final String channelPrefix;
    public static final kotlin.Lazy codec;
    
    public LayoutMessengerHolder(BinaryMessenger messenger) {
        super();
        this.messenger = messenger;
        this.channelPrefix = "";
    }
    
    static {
        codec = kotlin.LazyKt.lazy(() -> new unnamed.PigeonMessageCodec(4));
    }
}
