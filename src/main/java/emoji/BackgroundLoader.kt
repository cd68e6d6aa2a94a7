package emoji

import agora.engine.SessionTask
import android.content.Context
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import loading.MetadataLoadCallback

/** Loads the emoji font metadata on a single background thread of its own (SessionTask kind 1). */
class BackgroundLoader(context: Context) : MetadataRepoLoader {
    val context: Context = context.applicationContext

    override fun load(loaderCallback: MetadataLoadCallback) {
        val executor = ThreadPoolExecutor(0, 1, 15, TimeUnit.SECONDS, LinkedBlockingQueue())
        executor.execute(SessionTask(this, loaderCallback, executor, 1))
    }
}
