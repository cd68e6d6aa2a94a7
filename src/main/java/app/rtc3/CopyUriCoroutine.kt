/*
 * Provides helpers tied to a single session id. One forwards a player state and its extras to a
 * WhepClient's event bus; the other turns a URI into a local File.
 */
package app.rtc3

import android.net.Uri
import app.files.SessionFileCopier
import util.Logger2.logError
import app.tagged.TaggedDelegate
import java.io.File

class CopyUriCoroutine(
    private val sessionId: String,
) {
    suspend fun dispatchPlayerExtras(
        client: WhepClient,
        state: PlayerState,
        extras: Map<String, Any?>,
    ) {
        // Errors from the bus are logged and not rethrown, so the caller goes on.
        try {
            val eventBus = client.eventBus
            if (eventBus != null) {
                eventBus.onConnectionStateChanged(state, sessionId, extras)
            }
        } catch (exc: Exception) {
            logError("dispatch player extras state error: ", exc.message, "WhepClient")
        }
    }

    suspend fun copyToSession(uri: Uri, tagged: TaggedDelegate, fallbackName: String): File? {
        val scheme = uri.scheme
        // Content URIs are copied through SessionFileCopier, named by the resolved name or else
        // fallbackName; any failure, including a null stream, gives null. File URIs give the
        // existing file, with no copy. Other schemes give null.
        return when (scheme) {
            "content" -> {
                val copier = tagged.target as SessionFileCopier
                var hint = fallbackName
                runCatching {
                    copier.resolveFileName(uri)?.let { hint = it }
                    val stream = copier.context.contentResolver.openInputStream(uri)
                        ?: throw IllegalArgumentException("openInputStream returned null for $uri")
                    stream.use { copier.copyStream(it, sessionId, hint) }
                }.getOrNull()
            }
            "file" -> uri.path?.let { File(it) }?.takeIf(File::exists)
            else -> null
        }
    }

}
