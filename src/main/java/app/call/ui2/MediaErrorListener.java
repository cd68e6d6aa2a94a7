/*
 * Marks every MediaPlayer error as handled by returning true, so no completion callback follows.
 */
package app.call.ui2;

import android.media.MediaPlayer;

public final class MediaErrorListener implements MediaPlayer.OnErrorListener {
    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
        return true;
    }
}
