package app.channel

import app.intent.IntentDispatcher
import app.media3.ReceiverDispatcher
import app.util.coroutines.CredentialErrorParser
import app.core2.b2_2
import io.flutter.plugin.common.MethodChannel
import um.r_2

class QoeBridge(
    dispatcher: IntentDispatcher,
    settings: ReceiverDispatcher?,
) {
    var channel: MethodChannel? = null
    val dispatcher: IntentDispatcher = dispatcher
    val settings: ReceiverDispatcher? = settings
    /**
     * Uses DEFAULT; QoeStatsBridge uses ALTERNATE, which applies the same Json options.
     */
    val scope: r_2 = CredentialErrorParser.lazy(JsonConfigurator.DEFAULT)
    var job: b2_2? = null
}
