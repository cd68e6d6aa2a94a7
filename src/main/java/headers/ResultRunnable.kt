package headers

import androidx.core.provider.FontsContractCompat

/** Runnable whose job is picked by [kind]; kind 5 tells the font callback in [target] that the request failed with [code]. */
class ResultRunnable(@JvmField val code: Int, @JvmField val kind: Int, @JvmField val target: Any?) : Runnable {
    override fun run() {
        when (kind) {
            5 -> (target as FontsContractCompat.FontRequestCallback).onTypefaceRequestFailed(code)
            else -> throw IllegalStateException("ResultRunnable kind $kind")
        }
    }
}
