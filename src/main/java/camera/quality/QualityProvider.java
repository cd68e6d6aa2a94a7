/*
 * Abstract base for ImageSink records that declares no members and leaves all behaviour to
 * subclasses.
 */
package camera.quality;

import app.util.coroutines.BaseRecord;

public abstract class QualityProvider extends BaseRecord implements ImageSink {
}
