package app.rtc3;

import android.view.SurfaceView;
import app.model.ObservableProperty;

public final class SurfaceViewHolder extends ObservableProperty {
    public final SurfaceView view;

    /**
     * Keeps the view as a typed field and also passes it to ObservableProperty.
     */
    public SurfaceViewHolder(SurfaceView view) {
        super(view, 7);
        this.view = view;
    }

    // ObservableProperty is a base shared by unrelated holders; a view holder plays none of the
    // roles below, so calling one of them on it is an error.

    @Override
    public void afterChange(Object oldValue, kotlin.reflect.KProperty<?> property, Object newValue) {
        throw new UnsupportedOperationException("afterChange");
    }

    @Override
    public void onPlaybackChanged(int oldStatus, boolean isPlayingWhenReady, long positionMs) {
        throw new UnsupportedOperationException("onPlaybackChanged");
    }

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

    @Override
    public void onFirstAdded() {
        throw new UnsupportedOperationException("onFirstAdded");
    }

    @Override
    public void onLastRemoved() {
        throw new UnsupportedOperationException("onLastRemoved");
    }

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
