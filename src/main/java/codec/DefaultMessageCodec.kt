package codec

import io.flutter.plugin.common.StandardMessageCodec

/**
 * [StandardMessageCodec] with no custom types: values are read and written by the standard codec
 * alone.
 */
object DefaultMessageCodec : StandardMessageCodec()
