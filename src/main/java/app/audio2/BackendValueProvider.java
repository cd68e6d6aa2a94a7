/*
 * Lazily supplies one value tied to a backend, chosen by kind: kind 0 reads the routed output for
 * the backend's audio device module, and any other kind builds a new AudioFocusController from the
 * backend's context.
 */
package app.audio2;

import android.os.Handler;
import app.rtc3.AudioRouteManager;
import kotlin.jvm.functions.Function0;

public final class BackendValueProvider implements Function0<Object> {
    public final int kind;
    public final AudioBinding backend;

    public BackendValueProvider(AudioBinding backend, int kind) {
        this.kind = kind;
        this.backend = backend;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        AudioBinding backend = this.backend;
        switch (kind) {
            case 0:
                Handler handler = AudioRouteManager.INSTANCE.getHandler();
                return AudioRouteManager.INSTANCE.readRoutedOutput(backend.audioDeviceModule);
            default:
                return new AudioFocusController(backend.context);
        }
    }
}
