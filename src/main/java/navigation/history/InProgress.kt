/*
 * Wraps the latest event of a navigation in progress and compares by that event alone. The
 * direction is fixed at -1, which seeds hashCode and appears in toString.
 */
package navigation.history

import app.util.coroutines.ObjectEquality

class InProgress(val latestEvent: NavigationEvent) : ObjectEquality() {

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || InProgress::class.java != other.javaClass) return false
    other as InProgress
    if (latestEvent != other.latestEvent) return false
    return true
  }

  // The direction is always -1.
  override fun hashCode(): Int {
    var result = -1
    result = 31 * result + latestEvent.hashCode()
    return result
  }

  override fun toString(): String =
      "InProgress(" + "latestEvent=$latestEvent, " + "direction=-1" + ")"
}
