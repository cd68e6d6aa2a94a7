package app.media3

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.net.Uri
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Size
import androidx.exifinterface.media.ExifInterface
import com.pedro.common.socket.java.NamedThreadFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ThumbnailHelper {
  /**
   * Four pool threads for thumbnail loads; rendering goes through its own single-thread executor.
   */
  private const val BACKGROUND_THUMBNAIL_THREADS = 4
  var context: Context? = null

  @JvmField
  val mainHandler = Handler(Looper.getMainLooper())
  val threadPool: ExecutorService =
      Executors.newFixedThreadPool(
          BACKGROUND_THUMBNAIL_THREADS,
          NamedThreadFactory(THREAD_THUMBNAILS),
      )
  val singleExecutor: ExecutorService =
      Executors.newSingleThreadExecutor(NamedThreadFactory(THREAD_THUMBNAIL_RENDER))

  /**
   * Volatile so pool threads see the latest value without taking a lock.
   */
  @JvmField
  @Volatile var cancelGeneration = 0

  // The pending request list.
  // Only read and written on the main thread.
  var pendingRequests: List<TextureSurface> = emptyList()

  // Signals of in-flight thumbnail loads, cancelled by [cancelAll]
  @JvmField
  val activeSignals = ArrayList<CancellationSignal>()

  /**
   * Returns a [TextureRequest] for the surface at [textureId] and bumps its presentation counter,
   * or null if there is no such surface or it was released. Main thread only.
   */
  fun acquireRequest(textureId: Int): TextureRequest? {
    // Throws IllegalStateException off the main thread, since pendingRequests has no lock.
    check(Looper.myLooper() == mainHandler.looper)
    val request = pendingRequests.getOrNull(textureId) ?: return null
    if (request.released) return null
    // Each acquire advances the surface's counter; the returned request keeps the value it had at
    // this acquire.
    request.revision++
    val frameTime = request.revision
    return TextureRequest(request, frameTime)
  }

  var generation = 0L

  /**
   * Runs a thumbnail task on the background pool. If the task cannot be scheduled, [onComplete]
   * is called with `false`.
   */
  fun submitThumbnailTask(
      width: Int,
      height: Int,
      request: TextureRequest,
      loadBitmap: () -> Bitmap?,
      onComplete: (Boolean) -> Unit,
  ) {
    try {
      threadPool.execute(BackgroundTask(width, height, request, loadBitmap, onComplete))
    } catch (e: Throwable) {
      // execute throws RejectedExecutionException once the pool is shut down; the callback then
      // runs on the caller's thread.
      onComplete(false)
    }
  }

  /** Draws [bitmap] center-cropped onto the producer's surface, resized to [width]x[height]. */
  fun drawBitmapToSurface(request: TextureSurface, bitmap: Bitmap, width: Int, height: Int) {
    val producer = request.producer
    producer.setSize(width, height)
    val surface = producer.surface

    var canvas: Canvas? = null
    try {
      canvas = surface.lockHardwareCanvas()
      // Clears to transparent so nothing from an earlier frame shows through the new bitmap.
      canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
      var srcRect: Rect? = null
      val srcWidth = bitmap.width.toFloat()
      val srcHeight = bitmap.height.toFloat()
      val dstRatio = width.toFloat() / height
      val srcRatio = srcWidth / srcHeight
      // Wider source: keep full height and crop the sides. E.g. 1000x500 into 100x100 gives cropW
      // 500, xOff 250, source Rect(250, 0, 750, 500).
      if (srcRatio > dstRatio) {
        val cropW = (dstRatio * srcHeight).toInt()
        val xOff = ((srcWidth - cropW) / 2f).toInt()
        srcRect = Rect(xOff, 0, xOff + cropW, srcHeight.toInt())
      } else {
        val cropH = (srcWidth / dstRatio).toInt()
        val yOff = ((srcHeight - cropH) / 2f).toInt()
        srcRect = Rect(0, yOff, srcWidth.toInt(), yOff + cropH)
      }
      val dstRect = Rect(0, 0, width, height)
      val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
      canvas.drawBitmap(bitmap, srcRect, dstRect, paint)
    } finally {
      // canvas stays null if lockHardwareCanvas threw, and posting a canvas that was never locked
      // would fail.
      if (canvas != null) surface.unlockCanvasAndPost(canvas)
    }
  }

  /**
   * Clears the pending list of thumbnail requests and releases their surface producers.
   *
   * Main thread only, as it accesses [pendingRequests].
   */
  fun releasePending() {
    check(Looper.myLooper() == mainHandler.looper)
    // Swap the list out before releasing, so acquireRequest on the main thread finds nothing from
    // the old batch.
    val pending = pendingRequests
    pendingRequests = emptyList()
    generation++
    for (request in pending) {
      val producer = request.producer
      if (request.released) continue
      // Marked released before release() so acquireRequest returns null for it even if release()
      // throws.
      request.released = true
      try {
        if (producer.handlesCropAndRotation()) {
          producer.surface
        }
      } catch (e: Throwable) {}
      // Each release is guarded on its own so one failure doesn't leave the remaining producers
      // unreleased.
      try {
        producer.release()
      } catch (e: Throwable) {}
    }
  }

  /** Loads the system thumbnail of [source] at the given size, or null if it cannot be loaded. */
  @JvmStatic
  fun loadThumbnail2(
      ctx: Context,
      source: Uri,
      width: Int,
      height: Int,
  ): Bitmap? {
    try {
      // Any failure, including a missing item or lack of permission, becomes null.
      return ctx.contentResolver.loadThumbnail(source, Size(width, height), null)
    } catch (e: Throwable) {
      return null
    }
  }

  /** Builds a MediaStore content uri for [id]; [mediaType] 1 is video, anything else an image. */
  @JvmStatic
  fun buildMediaUri(mediaType: Int, id: String): Uri? {
    // A non-numeric id yields null, not an exception.
    val longId = id.toLongOrNull()
    return if (longId != null) {
      if (mediaType == 1) {
        ContentUris.withAppendedId(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            longId,
        )
      } else {
        ContentUris.withAppendedId(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            longId,
        )
      }
    } else null
  }

  /** Abandons in-flight thumbnail loads. */
  fun cancelAll() {
    cancelGeneration++
    // Snapshot and clear under the lock to prevent concurrent modification of activeSignals.
    val signals: List<CancellationSignal>
    synchronized(activeSignals) {
      signals = activeSignals.toList()
      activeSignals.clear()
    }
    // Signals are cancelled outside the lock; one failing cancel doesn't stop the rest.
    val it: Iterator<CancellationSignal> = signals.iterator()
    while (it.hasNext()) {
      try {
        it.next().cancel()
      } catch (e: Throwable) {}
    }
  }

  /**
   * Decodes the image at [filePath], scales it to fit [maxDim], applies the EXIF rotation and
   * saves it as JPEG to [outputPath]. Returns false if the image cannot be decoded.
   */
  @Throws(IOException::class)
  fun decodeScaleRotateSave(
      maxDim: Int,
      quality: Int,
      filePath: String,
      outputPath: String,
  ): Boolean {
    // Read the image bounds only
    val bmpOpts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(filePath, bmpOpts)
    val maxSrcDim = maxOf(bmpOpts.outWidth, bmpOpts.outHeight)
    // Failed bounds decode leaves outWidth/outHeight at -1, so this returns false.
    if (maxSrcDim <= 0) return false

    // Compute inSampleSize (power of 2)
    var inSampleSize = 1
    // Largest power of two that keeps the decoded longer side at least maxDim. E.g. 4000 px with
    // maxDim 600: 2000 and 1000 pass, 500 doesn't, so inSampleSize is 4.
    while (maxSrcDim / (inSampleSize * 2) >= maxDim) {
      inSampleSize *= 2
    }
    val decodeOpts =
        BitmapFactory.Options().apply {
          this.inSampleSize = inSampleSize
          inPreferredConfig = Bitmap.Config.ARGB_8888
        }
    val decodedBitmap = BitmapFactory.decodeFile(filePath, decodeOpts) ?: return false

    // Scale down so the longer side fits maxDim
    val scaledBitmap: Bitmap =
        try {
          val maxDecodedDim = maxOf(decodedBitmap.width, decodedBitmap.height)
          // Power-of-two sampling usually overshoots; continuing the example, 1000 px scales by
          // 0.6 to 600.
          if (maxDecodedDim > maxDim) {
            val scale = maxDim.toFloat() / maxDecodedDim
            // Very thin images would round to 0; e.g. 2000x1 at scale 0.3 gives height 1, not 0.
            val scaledWidth = (decodedBitmap.width * scale).toInt().coerceAtLeast(1)
            val scaledHeight = (decodedBitmap.height * scale).toInt().coerceAtLeast(1)
            val scaled = Bitmap.createScaledBitmap(decodedBitmap, scaledWidth, scaledHeight, true)
            // createScaledBitmap may return the same instance, which must not be recycled.
            if (scaled !== decodedBitmap) decodedBitmap.recycle()
            scaled
          } else {
            decodedBitmap
          }
        } catch (e: Throwable) {
          // Free the decoded pixels before rethrowing.
          decodedBitmap.recycle()
          throw e
        }

    // Apply the EXIF rotation
    val rotatedBitmap: Bitmap =
        try {
          // Rotating after scaling works on fewer pixels; 90/270 swap width and height but the
          // longer side stays within maxDim.
          val rotation = readExifRotation(filePath)
          if (rotation != 0) {
            val matrix = Matrix()
            matrix.postRotate(rotation.toFloat())
            val rotated =
                Bitmap.createBitmap(
                    scaledBitmap, 0, 0, scaledBitmap.width, scaledBitmap.height, matrix, true)
            if (rotated !== scaledBitmap) scaledBitmap.recycle()
            rotated
          } else {
            scaledBitmap
          }
        } catch (e: Throwable) {
          scaledBitmap.recycle()
          throw e
        }

    try {
      val bytes = compressToBytes("jpeg", rotatedBitmap, quality)
      val file = File(outputPath)
      // mkdirs' result is ignored; writeBytes throws if the directory is still missing.
      file.parentFile?.mkdirs()
      file.writeBytes(bytes)
    } catch (e: Throwable) {
      rotatedBitmap.recycle()
      throw e
    }
    rotatedBitmap.recycle()
    return true
  }

  private const val THREAD_THUMBNAILS = 3
  private const val THREAD_THUMBNAIL_RENDER = 4

  @JvmStatic
  fun compressToBytes(format: String, bitmap: Bitmap, quality: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val fmt: Bitmap.CompressFormat =
        if (format.lowercase() == "png") Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
    bitmap.compress(fmt, quality, out)
    val bytes = out.toByteArray()
    return bytes
  }

  fun readExifRotation(path: String): Int {
    return try {
      val orientation =
          ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)
      when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
      }
    } catch (_: Throwable) {
      0
    }
  }
}
