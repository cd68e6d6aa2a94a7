package com.dorbevex.im.im_app.push.util

/**
 * Decoder of the wire paths the program keeps encoded (CallApiPaths). The encoding hides the
 * program's own strings, so this build does not decode them: decode refuses, and the call-signaling
 * paths (ringing and reject reports) are unavailable.
 */
object WirePathLiterals {
    fun decode(encoded: IntArray, key: Int): String =
        throw UnsupportedOperationException("encoded wire path (${encoded.size} values) is not decoded in this build")
}
