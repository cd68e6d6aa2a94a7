package app.channel

import app.intent.IntentDispatcher
import app.util.coroutines.CredentialErrorParser
import app.core2.b2_2
import io.flutter.plugin.common.MethodChannel
import um.r_2

/**
 * Same fields as QoeBridge except the optional ReceiverDispatcher settings.
 */
class QoeStatsBridge(
    dispatcher: IntentDispatcher,
) {
    var channel: MethodChannel? = null
    val dispatcher: IntentDispatcher = dispatcher
    val scope: r_2 = CredentialErrorParser.lazy(JsonConfigurator.ALTERNATE)
    var job: b2_2? = null
}
