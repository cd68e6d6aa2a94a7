package splitting

import app.bridge.TaggedHandler
import com.google.common.base.CharMatcher
import parts.SplitStrategy

/**
 * Gives the parts of [sequence] between separators, each trimmed by the splitter's trimmer (the
 * handler's primary). Empty parts are kept, so "a,,b" gives "a", "", "b".
 */
class SplitIterator(@JvmField val strategy: SplitStrategy, handler: TaggedHandler, @JvmField val sequence: CharSequence) : AbstractIterator<String>() {
    private val trimmer = handler.primary as CharMatcher
    private var offset = 0

    override fun computeNext() {
        if (offset == -1) {
            done()
            return
        }
        var start = offset
        val separatorAt = strategy.separator.indexIn(sequence, offset)
        var end: Int
        if (separatorAt == -1) {
            end = sequence.length
            offset = -1
        } else {
            end = separatorAt
            offset = separatorAt + 1
        }
        while (start < end && trimmer.matches(sequence[start])) {
            start++
        }
        while (end > start && trimmer.matches(sequence[end - 1])) {
            end--
        }
        setNext(sequence.subSequence(start, end).toString())
    }
}
