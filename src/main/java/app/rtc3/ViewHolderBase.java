/*
 * A view holder is built from a view and a kind, which are passed unchanged to ObservableProperty.
 * Every override below throws UnsupportedOperationException carrying its own method name. Any
 * caller that treats a holder as a property observer, playback listener, message handler, GATT
 * request builder, observer-count hook or insets-animation callback therefore fails at the call.
 */
package app.rtc3;

import app.model.ObservableProperty;

/**
 * Base of the view holders (SurfaceViewHolder, TextureViewHolder): ObservableProperty is a base
 * shared by unrelated holders, and a view holder plays none of its roles below: calling one of
 * them on it is an error.
 */
public abstract class ViewHolderBase extends ObservableProperty {
    /**
     * The view and kind go to ObservableProperty without any checks.
     */
    protected ViewHolderBase(Object view, int kind) {
        super(view, kind);
    }

    /**
     * Reaching this property-change hook throws, so a view holder cannot act as an observed
     * property delegate.
     */
    @Override
    public void afterChange(Object oldValue, kotlin.reflect.KProperty<?> property, Object newValue) {
        throw new UnsupportedOperationException("afterChange");
    }

    @Override
    public void onPlaybackChanged(int oldStatus, boolean isPlayingWhenReady, long positionMs) {
        throw new UnsupportedOperationException("onPlaybackChanged");
    }

    /**
     * This hook and the next three, covering protobuf messages and a GATT request, throw instead
     * of returning a value.
     */
    @Override
    public void validateMessage(com.google.crypto.tink.shaded.protobuf.MessageLite message) {
        throw new UnsupportedOperationException("validateMessage");
    }

    @Override
    public app.error.GattRequest createCharacteristicRequest(android.bluetooth.BluetoothGattCharacteristic characteristic, int phase) {
        throw new UnsupportedOperationException("createCharacteristicRequest");
    }

    @Override
    public com.google.crypto.tink.shaded.protobuf.MessageLite parseMessage(com.google.crypto.tink.shaded.protobuf.ByteString message) {
        throw new UnsupportedOperationException("parseMessage");
    }

    @Override
    public com.google.crypto.tink.shaded.protobuf.MessageLite prepareMessage(com.google.crypto.tink.shaded.protobuf.MessageLite message) {
        throw new UnsupportedOperationException("prepareMessage");
    }

    /**
     * Both observer-count hooks throw, so whatever calls them on a holder fails at once.
     */
    @Override
    public void onFirstAdded() {
        throw new UnsupportedOperationException("onFirstAdded");
    }

    @Override
    public void onLastRemoved() {
        throw new UnsupportedOperationException("onLastRemoved");
    }

    /**
     * The four window-insets animation steps throw as well, including onInsetsProgress and
     * onInsetsAnimationStart, which otherwise return a value.
     */
    @Override
    public void onInsetsAnimationPrepare(androidx.core.view.WindowInsetsAnimationCompat animation) {
        throw new UnsupportedOperationException("onInsetsAnimationPrepare");
    }

    @Override
    public void onInsetsAnimationEnd(androidx.core.view.WindowInsetsAnimationCompat animation) {
        throw new UnsupportedOperationException("onInsetsAnimationEnd");
    }

    @Override
    public androidx.core.view.WindowInsetsCompat onInsetsProgress(androidx.core.view.WindowInsetsCompat insets, java.util.List<?> runningAnimations) {
        throw new UnsupportedOperationException("onInsetsProgress");
    }

    @Override
    public androidx.core.view.WindowInsetsAnimationCompat.BoundsCompat onInsetsAnimationStart(androidx.core.view.WindowInsetsAnimationCompat animation, androidx.core.view.WindowInsetsAnimationCompat.BoundsCompat bounds) {
        throw new UnsupportedOperationException("onInsetsAnimationStart");
    }
}
