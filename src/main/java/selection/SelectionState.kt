package selection

import android.util.SparseArray

/** The current selection: the selected id and the controller of the selectable model. */
class SelectionState(@JvmField val controller: Controller) {
    @JvmField
    var selectedId: String? = null

    /**
     * Refreshes the view of [model] through [onRefresh]; [changed] marks that cached entries were
     * added since the last refresh and is cleared once the refresh has run.
     */
    class Controller(@JvmField val model: Model, private val onRefresh: (Controller) -> Unit) {
        @JvmField
        var changed = false

        fun refresh() {
            onRefresh(this)
            changed = false
        }
    }

    /** The selectable model, with its entries cached by index. */
    class Model {
        @JvmField
        val cache = Cache()
    }

    class Cache {
        @JvmField
        val entries = SparseArray<Any>()
    }
}
