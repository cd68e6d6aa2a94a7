package emoji

import android.content.Context
import androidx.core.provider.FontRequest
import androidx.core.provider.FontsContractCompat
import app.task.ActionRunnable
import java.util.concurrent.Executor
import loading.MetadataLoadCallback

/**
 * Loads emoji metadata from the font that [request] names: [load] keeps the callback and runs
 * ActionRunnable kind 7 on [executor] (set before the load), which fetches the font ([c]), builds
 * the metadata and cleans up ([b]).
 */
class FontMetadataLoader(context: Context, private val request: FontRequest) : n2.q_2(), MetadataRepoLoader {
    override val a: Context = context.applicationContext
    val lock = Any()
    override val d: Any get() = lock
    override var h: MetadataLoadCallback? = null
    var executor: Executor? = null

    override fun load(loaderCallback: MetadataLoadCallback) {
        val runner = synchronized(lock) {
            h = loaderCallback
            executor!!
        }
        runner.execute(ActionRunnable(this, 7))
    }

    override fun c(): FontsContractCompat.FontInfo {
        val result = FontsContractCompat.fetchFonts(a, null, request)
        if (result.statusCode != FontsContractCompat.FontFamilyResult.STATUS_OK) {
            throw RuntimeException("fetchFonts failed (${result.statusCode})")
        }
        return result.fonts.firstOrNull() ?: throw RuntimeException("fetchFonts failed (empty result)")
    }

    override fun b() {
        synchronized(lock) {
            h = null
            executor = null
        }
    }
}
