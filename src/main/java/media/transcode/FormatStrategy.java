/*
 * Decides how one output track is built from its input formats, writing any chosen settings into
 * format and returning the resulting status.
 */
package media.transcode;

import android.media.MediaFormat;

import java.util.ArrayList;

import transform.TransformStatus;

public interface FormatStrategy {
    TransformStatus transform(ArrayList<MediaFormat> formats, MediaFormat format);
}
