package app.codec

/**
 * A codec as found on the device. [detachedSurfaceSupported] tells whether it can be configured
 * without an output surface.
 */
class CodecInfo(
    @JvmField val name: String,
    @JvmField val detachedSurfaceSupported: Boolean,
)
