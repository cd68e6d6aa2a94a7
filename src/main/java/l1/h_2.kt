package l1

import android.view.View

/** Holds the view a that ActionRunnable kind 4 detaches from its parent. */
abstract class h_2 {
    abstract val a: View
}
