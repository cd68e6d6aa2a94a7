/*
 * Strategy that drops the track: it always returns REMOVING and leaves the output format
 * untouched.
 */
package media.transcode;

import android.media.MediaFormat;

import java.util.ArrayList;

import transform.TransformStatus;

public final class RemovingStrategy implements FormatStrategy {
    @Override
    public TransformStatus transform(ArrayList<MediaFormat> formats, MediaFormat format) {
        return TransformStatus.REMOVING;
    }
}
