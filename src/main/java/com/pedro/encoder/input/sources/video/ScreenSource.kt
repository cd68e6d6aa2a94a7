/*
 * Mirrors the device screen into a caller-supplied SurfaceTexture by pointing a MediaProjection
 * VirtualDisplay at a Surface built from that texture. Lifecycle decisions such as running, closed
 * and whether the projection has been stopped are left to ScreenSourceSession, and this class
 * supplies the Port that does the platform work. create only checks and records the capture size,
 * and start passes that size to the session, which opens the thread and callback, builds the
 * display on the first start and reattaches it on later ones. The public constructor publishes the
 * projection to MediaProjectionHandler without stopping it, borrowed does neither, and owned stops
 * it on release.
 */
package com.pedro.encoder.input.sources.video

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import com.pedro.encoder.input.sources.MediaProjectionHandler
import com.pedro.encoder.input.sources.OrientationConfig
import com.pedro.encoder.input.sources.OrientationForced

class ScreenSource : VideoSource {

  private val projection: MediaProjection
  private val callback: MediaProjection.Callback?
  private val displayCallback: VirtualDisplay.Callback?
  private val dpi: Int
  /**
   * Every lifecycle call goes through this session, which decides which Port method runs and marks
   * itself closed after a failure.
   */
  private val session: ScreenSourceSession<SurfaceTexture>

  /**
   * The display, surface and thread persist across stop and start, so only the surface is swapped
   * on restart.
   */
  private var display: VirtualDisplay? = null
  private var surface: Surface? = null
  private var texture: SurfaceTexture? = null
  private var thread: HandlerThread? = null
  /**
   * Set by create and resize and read by start; while it is still zero, session.start rejects the
   * size.
   */
  private var captureWidth = 0
  private var captureHeight = 0
  /**
   * Guards projectionCallback so open registers it once and release unregisters it once.
   */
  private var registered = false

  private constructor(
      context: Context,
      mediaProjection: MediaProjection,
      callback: MediaProjection.Callback?,
      displayCallback: VirtualDisplay.Callback?,
      ownsProjection: Boolean,
      sharesProjection: Boolean
  ) : super() {
    projection = mediaProjection
    this.callback = callback
    this.displayCallback = displayCallback
    // Density is read once and reused for the first display and every resize.
    dpi = context.resources.displayMetrics.densityDpi
    session = ScreenSourceSession(
        object : ScreenSourceSession.Port<SurfaceTexture> {
          override fun open() {
            // An existing thread is reused, otherwise a new one is started and stored before any
            // Handler is built on its looper.
            val handlerThread = thread ?: HandlerThread("RootEncoderScreen")
                .also { it.start() }
                .also { thread = it }
            if (!registered) {
              // Projection events arrive on this handler thread, not on the thread that called
              // start.
              projection.registerCallback(projectionCallback, Handler(handlerThread.looper))
              registered = true
            }
          }

          override fun create(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
            replaceSurface(surfaceTexture, width, height)
            val virtualDisplay = projection.createVirtualDisplay(
                "ScreenSource",
                width,
                height,
                dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                surface,
                displayCallback,
                Handler(requireNotNull(thread).looper)
            )
            // A null display becomes an IllegalStateException here, and session.start then
            // releases everything.
            checkNotNull(virtualDisplay) { "Failed to create virtual display" }
            display = virtualDisplay
          }

          // Used on starts after a stop: the existing display is resized and given the new surface
          // instead of being recreated.
          override fun attach(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
            replaceSurface(surfaceTexture, width, height)
            requireNotNull(display).apply {
              resize(width, height, dpi)
              setSurface(this@ScreenSource.surface)
            }
          }

          override fun stopProjection() = projection.stop()

          // The display and thread stay alive so the next start can attach; with a null surface
          // the display has nothing to draw into.
          override fun detach() {
            display?.setSurface(null)
            surface?.release()
            surface = null
            texture = null
            surfaceTexture = null
          }

          override fun resize(width: Int, height: Int) {
            texture?.setDefaultBufferSize(width, height)
            display?.resize(width, height, dpi)
          }

          // Each step runs even if an earlier one throws; the first error is rethrown at the end
          // with the later ones suppressed, and the SurfaceTexture is only dropped, not released.
          override fun release() {
            var suppressed: Throwable? = null
            fun attempt(block: () -> Unit) {
              try { block() } catch (error: Throwable) {
                if (suppressed == null) suppressed = error else suppressed!!.addSuppressed(error)
              }
            }
            attempt { display?.setSurface(null) }
            attempt {
              display?.release()
              display = null
            }
            attempt {
              surface?.release()
              surface = null
            }
            texture = null
            surfaceTexture = null
            attempt {
              if (registered) {
                projection.unregisterCallback(projectionCallback)
                registered = false
              }
            }
            attempt {
              thread?.quitSafely()
              thread = null
            }
            suppressed?.let { throw it }
          }
        },
        ownsProjection
    )
    if (sharesProjection) MediaProjectionHandler.setMediaProjection(projection)
  }

  @JvmOverloads
  constructor(
      context: Context,
      mediaProjection: MediaProjection,
      callback: MediaProjection.Callback? = null,
      displayCallback: VirtualDisplay.Callback? = null
  ) : this(context, mediaProjection, callback, displayCallback, ownsProjection = false, sharesProjection = true)

  private fun replaceSurface(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
    surfaceTexture.setDefaultBufferSize(width, height)
    // The new Surface is built before the old one is released, so a failing constructor leaves the
    // previous surface in place.
    val replacement = Surface(surfaceTexture)
    surface?.release()
    surface = replacement
    texture = surfaceTexture
    this.surfaceTexture = surfaceTexture
  }

  private val projectionCallback = object : MediaProjection.Callback() {
    override fun onCapturedContentResize(width: Int, height: Int) {
      // These callbacks are only forwarded on API 34 and later, and only while the session is
      // open.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !session.isClosed()) {
        callback?.onCapturedContentResize(width, height)
      }
    }

    override fun onCapturedContentVisibilityChanged(isVisible: Boolean) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !session.isClosed()) {
        callback?.onCapturedContentVisibilityChanged(isVisible)
      }
    }

    override fun onStop() {
      // Forward the stop only when the projection was revoked while the session was still open
      val source = try {
        session.revoked()
      } catch (_: Throwable) {
        // A failing release still counts as a revocation, so the caller's onStop is called anyway.
        true
      }
      if (source) callback?.onStop()
    }
  }

  @Synchronized
  override fun create(width: Int, height: Int, fps: Int, rotation: Int): Boolean {
    if (session.isClosed()) {
      throw IllegalStateException("Screen source has been released or its projection revoked")
    }
    // For example 1080x1920 passes, while 1081x1920 or 0x1920 throws IllegalArgumentException.
    require(width > 0 && height > 0 && width % 2 == 0 && height % 2 == 0) {
      "width and height must be positive and divisible by 2"
    }
    // For example create(1920, 1080, fps, 90) stores a capture size of 1080x1920.
    val swapped = rotation == 90 || rotation == 270
    captureWidth = if (swapped) height else width
    captureHeight = if (swapped) width else height
    return true
  }

  /**
   * The flag is true when exactly one of a 90/270 rotation and a taller-than-wide size holds:
   * rotation 0 at 720x1280 gives true, rotation 90 at 720x1280 gives false.
   */
  override fun getOrientationConfig(): OrientationConfig = OrientationConfig(
      0,
      (rotation == 90 || rotation == 270) != (height > width),
      OrientationForced.NONE
  )

  @Synchronized
  override fun start(surfaceTexture: SurfaceTexture) {
    session.start(surfaceTexture, captureWidth, captureHeight)
  }

  @Synchronized
  override fun stop() {
    session.stop()
  }

  override fun isRunning(): Boolean = session.isRunning()

  @Synchronized
  override fun release() {
    session.release()
  }

  /**
   * The session is resized first, so the stored size only changes if it accepts; before the first
   * start this only validates, and the next start uses the new size.
   */
  @Synchronized
  fun resize(captureWidth: Int, captureHeight: Int) {
    session.resize(captureWidth, captureHeight)
    this.captureWidth = captureWidth
    this.captureHeight = captureHeight
  }

  companion object {
    @JvmStatic
    @JvmOverloads
    fun borrowed(
        context: Context,
        projection: MediaProjection,
        callback: MediaProjection.Callback? = null,
        displayCallback: VirtualDisplay.Callback? = null
    ): ScreenSource = ScreenSource(
        context, projection, callback, displayCallback, ownsProjection = false, sharesProjection = false
    )

    @JvmStatic
    @JvmOverloads
    fun owned(
        context: Context,
        projection: MediaProjection,
        callback: MediaProjection.Callback? = null,
        displayCallback: VirtualDisplay.Callback? = null
    ): ScreenSource = ScreenSource(
        context, projection, callback, displayCallback, ownsProjection = true, sharesProjection = false
    )
  }
}
