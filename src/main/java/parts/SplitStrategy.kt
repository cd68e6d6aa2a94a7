package parts

import com.google.common.base.CharMatcher

/** Splits at every char the separator matcher matches. */
class SplitStrategy(@JvmField val separator: CharMatcher)
