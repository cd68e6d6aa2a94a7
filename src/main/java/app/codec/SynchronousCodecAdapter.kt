package app.codec

import android.media.MediaCodec

/** [CodecAdapter] that drives [codec] in synchronous mode; [listener] may be null. */
class SynchronousCodecAdapter(
    @JvmField val codec: MediaCodec,
    @JvmField val listener: CodecListener?,
) : CodecAdapter {
    override fun release() {
        codec.release()
    }
}
