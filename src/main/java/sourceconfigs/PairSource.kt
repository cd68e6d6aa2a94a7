package sourceconfigs

/** Two values that MultiHolder kind 10 takes as its first and second. */
class PairSource(
    @JvmField val primary: Any?,
    @JvmField val secondary: Any?
)
