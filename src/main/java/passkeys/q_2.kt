package passkeys

import app.channel.QoeBridge
import app.channel.QoeStatsBridge
import app.message.MessageBase
import app.message.SerializerLookup
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.KSerializer

/**
 * Forwards the IntentDispatcher's events to Dart: kind 4 sends each share event on the
 * app/share.inbound channel of a QoeBridge, kind 5 each deep link on the app/share.deeplink
 * channel of a QoeStatsBridge. Each event goes as the JSON text of the message serializer; with no
 * channel bound the event is dropped.
 */
class q_2(private val bridge: Any, private val kind: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        @Suppress("UNCHECKED_CAST")
        val serializer = SerializerLookup.messagePolymorphicSerializer() as KSerializer<MessageBase>
        when (kind) {
            4 -> {
                val share = bridge as QoeBridge
                val payload = share.scope.encodeToString(serializer, value as MessageBase)
                share.channel?.invokeMethod("onShare", payload)
            }
            else -> {
                val deepLink = bridge as QoeStatsBridge
                val payload = deepLink.scope.encodeToString(serializer, value as MessageBase)
                deepLink.channel?.invokeMethod("onDeepLink", payload)
            }
        }
    }
}
