package app.codec

import androidx.media3.common.util.Util

/** List helpers of the merged media3 code. */
object ListUtils {
    /** Moves items [fromIndex, toIndex) so that the first of them ends up at newFromIndex. */
    @JvmStatic
    fun moveItems(items: MutableList<*>, fromIndex: Int, toIndex: Int, newFromIndex: Int) {
        @Suppress("UNCHECKED_CAST")
        Util.moveItems(items as MutableList<Any>, fromIndex, toIndex, newFromIndex)
    }
}
