/*
 * Turns incoming Android intents into events on two shared flows. dispatchIntent tags each intent
 * with a fresh id. VIEW intents with an http, https or Constants2.value scheme become DeepLink
 * payloads on deepLinkEvents. SEND and SEND_MULTIPLE intents go through ShareIntentParser and,
 * when it yields a message, onto shareEvents; other actions are ignored.
 */
package app.intent

import android.content.Context
import android.content.Intent
import app.message.DeepLink
import app.message.DeepLinkSource
import app.message.MessageBase
import app.rtc.coroutine.Constants2
import app.rtc.coroutine.ShareIntentParser
import app.tagged.TaggedDelegate
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class IntentDispatcher(context: Context) {
    private val shareHandler: ShareIntentParser
    private val deepLinkHandler: Constants2

    // Event streams for shared content and deep links
    private val _shareEvents = MutableSharedFlow<MessageBase>()
    /**
     * These flows have no replay or buffer, so emit suspends until every current collector takes
     * the value, and events sent while nothing collects are lost.
     */
    val shareEvents: SharedFlow<MessageBase> = _shareEvents.asSharedFlow()

    private val _deepLinkEvents = MutableSharedFlow<DeepLink>()
    val deepLinkEvents: SharedFlow<DeepLink> = _deepLinkEvents.asSharedFlow()

    init {
        val appContext = context.applicationContext
        val tag = TaggedDelegate(appContext)
        shareHandler = ShareIntentParser(appContext, tag)
        deepLinkHandler = Constants2()
        MutableSharedFlow<Any>()
    }

    suspend fun dispatchIntent(intent: Intent) {
        val deliveryId = "and_${UUID.randomUUID()}"

        when (intent.action) {
            Intent.ACTION_VIEW -> {
                val uri = intent.data ?: return
                // Locale.ROOT lowercasing lets "HTTPS" match and avoids locale-specific case
                // rules; a missing scheme gives null and is ignored.
                val scheme = uri.scheme?.lowercase(Locale.ROOT)
                // Unknown schemes are ignored
                val source = when (scheme) {
                    "https", "http" -> DeepLinkSource.UNIVERSAL_LINK
                    Constants2.value -> DeepLinkSource.CUSTOM_SCHEME
                    else -> null
                } ?: return

                // Only parameters with a non-null value are kept, and a name repeated in the query
                // keeps its first value, which is what getQueryParameter returns.
                val params = buildMap<String, String> {
                    for (name in uri.queryParameterNames) {
                        uri.getQueryParameter(name)?.let { put(name, it) }
                    }
                }

                // The path is null when the URI has none or it is empty, for example
                // "myapp:host?x=1".
                val payload = DeepLink(
                    source = source,
                    url = uri.toString(),
                    path = uri.path.takeIf { !it.isNullOrEmpty() },
                    sessionId = deliveryId,
                    timestamp = System.currentTimeMillis(),
                    parameters = params
                )
                _deepLinkEvents.emit(payload)
            }
            Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE -> {
                shareHandler.parseShareIntent(intent, deliveryId)?.let {
                    _shareEvents.emit(it)
                }
            }
        }
    }
}
