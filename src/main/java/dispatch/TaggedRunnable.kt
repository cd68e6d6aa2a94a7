package dispatch

import android.graphics.Typeface
import androidx.core.provider.FontsContractCompat

/** Runnable whose job is picked by [kind]; kind 3 hands the typeface in [second] to the font callback in [first]. */
class TaggedRunnable(@JvmField val kind: Int, @JvmField val first: Any?, @JvmField val second: Any?, flag: Boolean) : Runnable {
    override fun run() {
        when (kind) {
            3 -> (first as FontsContractCompat.FontRequestCallback).onTypefaceRetrieved(second as Typeface)
            else -> throw IllegalStateException("TaggedRunnable kind $kind")
        }
    }
}
