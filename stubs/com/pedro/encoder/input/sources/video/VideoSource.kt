// Stand-in for RootEncoder's VideoSource (com.pedro.encoder.input.sources.video), whose library is not served.
package com.pedro.encoder.input.sources.video

import android.graphics.SurfaceTexture
import com.pedro.encoder.input.sources.OrientationConfig
import com.pedro.encoder.input.sources.OrientationForced

/** A source of video frames drawn into a SurfaceTexture; init keeps the size and rotation asked for. */
abstract class VideoSource {
  var created = false
    protected set
  var width = 0
    protected set
  var height = 0
    protected set
  var fps = 0
    protected set
  var rotation = 0
    protected set
  /** The texture the source currently draws into, while started. */
  var surfaceTexture: SurfaceTexture? = null
    protected set

  fun init(width: Int, height: Int, fps: Int, rotation: Int): Boolean {
    this.width = width
    this.height = height
    this.fps = fps
    this.rotation = rotation
    created = create(width, height, fps, rotation)
    return created
  }

  protected abstract fun create(width: Int, height: Int, fps: Int, rotation: Int): Boolean
  abstract fun start(surfaceTexture: SurfaceTexture)
  abstract fun stop()
  abstract fun release()
  abstract fun isRunning(): Boolean
  open fun getOrientationConfig(): OrientationConfig = OrientationConfig(null, null, OrientationForced.NONE)
}
