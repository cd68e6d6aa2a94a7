// Stand-in for RootEncoder's StreamBase (com.pedro.library.base), whose library is not served;
// encoders and GL are left out, the preview and resolution state is kept.
package com.pedro.library.base;

import android.view.Surface;
import kotlin.Unit;

public abstract class StreamBase {
  protected volatile Surface previewSurface;
  protected volatile int previewWidth;
  protected volatile int previewHeight;
  protected volatile int videoWidth;
  protected volatile int videoHeight;
  protected volatile int keyFrameRequests;

  public Surface getPreviewSurface() { return previewSurface; }
  public int getKeyFrameRequests() { return keyFrameRequests; }

  /** Attaches a preview surface of the given size. */
  public static Object d(StreamBase base, Surface surface, int width, int height) {
    base.previewSurface = surface;
    base.previewWidth = width;
    base.previewHeight = height;
    return Unit.INSTANCE;
  }

  /** Records the new output resolution. */
  public static Object l(StreamBase base, int width, int height) {
    base.videoWidth = width;
    base.videoHeight = height;
    return Unit.INSTANCE;
  }

  /** The recorder asked for a key frame. */
  public static void f(StreamBase base) {
    base.keyFrameRequests++;
  }
}
