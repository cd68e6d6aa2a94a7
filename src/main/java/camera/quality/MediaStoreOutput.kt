package camera.quality

import android.content.ContentValues
import android.net.Uri
import app.util.coroutines.BaseRecord

/**
 * Image output that is written to the media store.
 *
 * @param contentUri The media store content URI
 * @param contentValues The values to write to the media store
 */
data class MediaStoreOutput private constructor(
        val contentValues: ContentValues,
        val contentUri: Uri) : BaseRecord(), ImageSink {

    /**
     * Public constructor takes the URI first and forwards to the private one, which stores the
     * values first.
     */
    constructor(contentUri: Uri, contentValues: ContentValues) : this(contentValues, contentUri)
}
