package app.codec

/** A configured and started codec; whoever receives it releases it. */
interface CodecAdapter {
    fun release()
}
