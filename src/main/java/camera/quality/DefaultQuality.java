/*
 * Provides one shared ImageSink record, INSTANCE, which carries no state of its own.
 */
package camera.quality;

import app.util.coroutines.BaseRecord;

public final class DefaultQuality extends BaseRecord implements ImageSink {
    public static final DefaultQuality INSTANCE = new DefaultQuality();
}
