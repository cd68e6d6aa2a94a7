package com.pedro.encoder.input.video

import android.graphics.ImageFormat
import android.media.Image
import com.pedro.encoder.Frame
import java.nio.Buffer
import java.nio.ByteBuffer

/**
 * Converts YUV_420_888 ([android.graphics.ImageFormat.YUV_420_888]) camera images into packed
 * NV21 frames.
 */
object CameraImageFrameConverter {

  /**
   * Converts a single YUV_420_888 [image] into a packed NV21 [Frame]. The byte layout is the Y
   * plane first, then `V` and `U` interleaved as `V,U,V,U,...`.
   *
   * [rotation], [flip] and [timestamp] are passed through to the [Frame].
   */
  fun toNv21Frame(image: Image, rotation: Int, flip: Boolean, timestamp: Long): Frame {
    // Any other format fails with IllegalArgumentException before anything is allocated.
    require(image.format == ImageFormat.YUV_420_888) {
      "Unsupported image format: ${image.format}"
    }
    val width = image.width
    val height = image.height
    // Full luma plus half-size chroma, e.g. 640x480 gives 307200 + 153600 = 460800 bytes.
    val nv21 = ByteArray(width * height * 3 / 2)
    yuv420888ToNv21(image, nv21)
    return Frame(
      nv21,
      rotation,
      flip,
      ImageFormat.NV21,
      timestamp,
    )
  }

  /**
   * Copies the full Y plane (stride-aware) and then the chroma: when the U (`Cb`) and V (`Cr`)
   * planes are already interleaved (both `pixelStride == 2`) the chroma is copied row by row from
   * the V plane; otherwise each chroma byte is copied individually.
   */
  private fun yuv420888ToNv21(image: Image, out: ByteArray) {
    val w = image.width
    val h = image.height
    val chromaHeight = h / 2
    val chromaWidth = w / 2
    val planes = image.planes

    // NV21 = Y plane (stride-aware) then interleaved V,U.
    val y = planes[0]
    copyLumaPlane(y, w, h, out, offset = 0)
    val u = planes[1]
    val v = planes[2]
    // Chroma starts right after luma, e.g. at 307200 for 640x480.
    val vOffset = w * h

    // With both pixel strides at 2, one V row holds chromaWidth V,U pairs, i.e. w bytes, e.g. 320
    // pairs for width 640.
    if (u.pixelStride == 2 && v.pixelStride == 2) {
      // The chroma planes are already in semi-planar NV21 (V first, U second, byte interleaved).
      copyInterleavedVuPlane(v, w, chromaHeight, out, vOffset)
      // The V plane may end before the final U sample, so that byte is read from the U plane.
      out[vOffset + chromaHeight * w - 1] =
        u.buffer.get((chromaHeight - 1) * u.rowStride + (chromaWidth - 1) * u.pixelStride)
    } else {
      // Copy each V then U sample individually.
      interleaveVAndU(u, v, chromaWidth, chromaHeight, out, vOffset)
    }
  }

  /**
   * Copies a luma plane into [out] at [offset]. Each row is read at the plane's row stride so the
   * output bytes are contiguous.
   */
  private fun copyLumaPlane(
    plane: Image.Plane,
    width: Int,
    height: Int,
    out: ByteArray,
    offset: Int,
  ) {
    // A duplicate is positioned so the plane's own buffer position is not moved.
    val src = plane.buffer.duplicate()
    val rowStride = plane.rowStride
    var pos = offset
    for (row in 0 until height) {
      // Rows start at rowStride, which may exceed width, e.g. width 640 and stride 704 skips 64
      // padding bytes per row.
      src.position(row * rowStride)
      src.get(out, pos, width)
      pos += width
    }
  }

  /**
   * Copies an already-interleaved `V,U,V,U,...` block of [rowLength] bytes per row. Honours the
   * plane's rowStride but otherwise copies the bytes verbatim.
   */
  private fun copyInterleavedVuPlane(
    plane: Image.Plane,
    rowLength: Int,
    chromaHeight: Int,
    out: ByteArray,
    offset: Int,
  ) {
    val src = plane.buffer.duplicate()
    val rowStride = plane.rowStride
    var pos = offset
    for (row in 0 until chromaHeight) {
      src.position(row * rowStride)
      src.get(out, pos, minOf(rowLength, src.remaining()))
      pos += rowLength
    }
  }

  /**
   * Slow path for chroma planes that are not both interleaved. Reads each `V` then `U` byte at
   * the plane's strides and writes the interleaved NV21 layout.
   */
  private fun interleaveVAndU(
    u: Image.Plane,
    v: Image.Plane,
    chromaWidth: Int,
    chromaHeight: Int,
    out: ByteArray,
    offset: Int,
  ) {
    val uBuf = u.buffer.duplicate()
    val vBuf = v.buffer.duplicate()
    val uRowStride = u.rowStride
    val vRowStride = v.rowStride
    val uPixelStride = u.pixelStride
    val vPixelStride = v.pixelStride

    var pos = offset
    for (row in 0 until chromaHeight) {
      val uRowStart = row * uRowStride
      val vRowStart = row * vRowStride
      for (col in 0 until chromaWidth) {
        // Absolute reads leave buffer positions untouched; V goes before U as NV21 requires.
        out[pos++] = vBuf.get(vRowStart + col * vPixelStride)
        out[pos++] = uBuf.get(uRowStart + col * uPixelStride)
      }
    }
  }
}
