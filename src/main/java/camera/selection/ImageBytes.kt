package camera.selection

import androidx.camera.core.ImageProxy

/** Reads the encoded bytes of a captured image. */
object ImageBytes {
    /**
     * The JPEG bytes of [image] (ImageCapture delivers JPEG in its single plane). The buffer is
     * read from its start, and the image itself is left open.
     */
    @JvmStatic
    fun read(image: ImageProxy): ByteArray {
        val buffer = image.planes[0].buffer
        buffer.rewind()
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        return bytes
    }
}
