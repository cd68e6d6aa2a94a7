// Stand-in for RootEncoder's SurfaceFilterRender (com.pedro.encoder.input.gl.render.filters.object),
// whose library is not served; GL drawing is left out.
package com.pedro.encoder.input.gl.render.filters.object;

import android.graphics.SurfaceTexture;

public class SurfaceFilterRender {
  protected SurfaceTexture surfaceTexture;

  /** Queued render step: latches the newest image of the filter's surface texture. */
  public static void runQueued(SurfaceFilterRender render) {
    SurfaceTexture texture = render.surfaceTexture;
    if (texture != null) texture.updateTexImage();
  }
}
