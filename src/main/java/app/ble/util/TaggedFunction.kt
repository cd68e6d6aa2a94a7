package app.ble.util

import app.rx.Stream
import app.rx.StreamSource

/**
 * Stream transform picked by [kind]. No kind's transform is known from this program's code (kind
 * 10's body is not in the tree), so apply throws for every kind.
 */
class TaggedFunction(@JvmField val kind: Int) {
    fun apply(stream: Stream): StreamSource =
        throw UnsupportedOperationException("TaggedFunction kind $kind has no known transform")
}
