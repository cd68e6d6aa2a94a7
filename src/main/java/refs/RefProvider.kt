package refs

/** The clean-up helper of a weak-value map (cache.weak.WeakValueMap keeps kind 10). */
class RefProvider(val kind: Int)
