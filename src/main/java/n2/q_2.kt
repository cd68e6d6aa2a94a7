package n2

import android.content.Context
import androidx.core.provider.FontsContractCompat
import androidx.emoji2.text.EmojiCompat

/**
 * Font-request metadata loader whose load ActionRunnable kind 7 runs: a is the context, d the
 * lock that guards h, the callback told of the result; c() fetches the font and b() cleans up
 * after a load.
 */
abstract class q_2 {
    abstract val a: Context
    abstract val d: Any
    abstract var h: EmojiCompat.MetadataRepoLoaderCallback?

    abstract fun c(): FontsContractCompat.FontInfo

    abstract fun b()
}
