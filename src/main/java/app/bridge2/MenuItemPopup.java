package app.bridge2;

import media.output.AudioProcessingConfig;

/**
 * Builder of media.output.AudioProcessingConfig: which audio effects (echo cancellation, noise
 * suppression, automatic gain control) to apply; all start off.
 */
public final class MenuItemPopup {
    public boolean echoCancellation;
    public boolean noiseSuppression;
    public boolean autoGainControl;

    public AudioProcessingConfig build() {
        return new AudioProcessingConfig(this);
    }
}
