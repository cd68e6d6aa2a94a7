/*
 * Pairs a merged list of navigation events with the index of the current one, and checks the pair
 * when constructed. Equality and hashing use both fields, so histories are equal only with equal
 * lists and the same index.
 */
package navigation.history

class NavigationEventHistory(
  val mergedHistory: List<NavigationEvent>,
  val currentIndex: Int,
) {
  init {
    // An empty list must come with index -1. A list of three needs an index from 0 to 2. An empty
    // list with index 0, or any index out of range, fails require with IllegalArgumentException.
    if (mergedHistory.isEmpty() && currentIndex == -1) {
      // Ok.
      return
    }
    require(mergedHistory.isNotEmpty() && currentIndex in mergedHistory.indices) {
      "Invalid 'NavigationEventHistory' state: " +
          " 'currentIndex' must be within the bounds of 'mergedHistory' (or -1 if empty)." +
          " Received: currentIndex = '$currentIndex', bounds = '${mergedHistory.indices}'."
    }
  }

  constructor() : this(emptyList(), currentIndex = -1)

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || NavigationEventHistory::class.java != other.javaClass) return false
    other as NavigationEventHistory
    if (currentIndex != other.currentIndex) return false
    if (mergedHistory != other.mergedHistory) return false
    return true
  }

  override fun hashCode(): Int {
    var result = currentIndex
    result = 31 * result + mergedHistory.hashCode()
    return result
  }

  override fun toString(): String =
      "NavigationEventHistory(" +
          "currentIndex=$currentIndex, " +
          "mergedHistory=$mergedHistory" +
          ")"
}
