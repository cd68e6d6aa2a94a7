package media.output

import util.ValueHolder

/**
 * Owner of media pairs: only the pair in [active] may notify the listener kept in [listenerHolder];
 * a pair replaced by a newer one is ignored.
 */
class FileThumbnailRequest {
    @JvmField @Volatile var active: MediaPair? = null
    @JvmField var listenerHolder: ValueHolder? = null
}
