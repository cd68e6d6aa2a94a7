package app.rtc

import android.content.Intent
import androidx.camera.core.ImageProxy
import codec.ImageStreamHandler
import com.dorbevex.im.im_app.MainActivity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * Merged coroutine body of the app; [kind] picks the job and casts [first] and [second] to its
 * own types. [completion] is the continuation slot R8 kept in the constructor; it is unused.
 *
 * - Kind 9: hands the share/view intent that MainActivity kept back in onCreate ([second]) to the
 *   activity's ([first]) IntentDispatcher, which parses it into the share or deep-link stream.
 * - Kind 15: closes an analysis frame ([second]) of the camera image stream ([first]) once the
 *   stream's frame-rate limit allows (LeaveTask.analyze).
 */
class SuspendBody(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val completion: Continuation<*>?,
    @JvmField val kind: Int,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            9 -> (first as MainActivity).secondaryLazy.value.dispatchIntent(second as Intent)
            15 -> (first as ImageStreamHandler).cancelImageStream(second as ImageProxy)
            else -> throw IllegalStateException("SuspendBody: unknown kind $kind")
        }
    }
}
