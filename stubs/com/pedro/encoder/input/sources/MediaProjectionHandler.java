// Stand-in for RootEncoder's MediaProjectionHandler (com.pedro.encoder.input.sources), whose library is not served.
package com.pedro.encoder.input.sources;

import android.media.projection.MediaProjection;

/** Keeps the one MediaProjection that screen and internal-audio sources share. */
public final class MediaProjectionHandler {
  private static volatile MediaProjection mediaProjection;

  private MediaProjectionHandler() {}

  public static void setMediaProjection(MediaProjection projection) {
    mediaProjection = projection;
  }

  public static MediaProjection getMediaProjection() {
    return mediaProjection;
  }
}
