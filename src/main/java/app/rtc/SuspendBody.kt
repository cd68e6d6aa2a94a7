package app.rtc

import android.content.Context
import android.content.Intent
import com.dorbevex.im.im_app.push.PushHandler
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * Merged coroutine body of the app; [kind] picks the job and casts [first] and [second] to its
 * own types. [completion] is the continuation slot R8 kept in the constructor; it is unused.
 *
 * - Kind 9: hands the share/view intent that MainActivity kept back in onCreate ([second]) to
 *   [PushHandler.handleIntent] with the activity ([first]) as context, the same path onNewIntent
 *   takes for a non-deep-link intent.
 */
class SuspendBody(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val completion: Continuation<*>?,
    @JvmField val kind: Int,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            9 -> PushHandler.handleIntent(first as Context, second as Intent)
            else -> throw IllegalStateException("SuspendBody: unknown kind $kind")
        }
    }
}
