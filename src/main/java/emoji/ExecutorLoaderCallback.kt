package emoji

import androidx.emoji2.text.MetadataRepo
import java.util.concurrent.ThreadPoolExecutor
import loading.MetadataLoadCallback

/** Hands a background font load's result to [callback], then shuts down the load's own [executor]. */
class ExecutorLoaderCallback(
    private val callback: MetadataLoadCallback,
    private val executor: ThreadPoolExecutor,
) : MetadataLoadCallback() {
    override fun onLoaded(metadataRepo: MetadataRepo) {
        try {
            callback.onLoaded(metadataRepo)
        } finally {
            executor.shutdown()
        }
    }

    override fun onFailed(throwable: Throwable?) {
        try {
            callback.onFailed(throwable)
        } finally {
            executor.shutdown()
        }
    }
}
