package app.channel

import app.intent.IntentDispatcher
import app.media3.ReceiverDispatcher
import kotlinx.serialization.json.Json
import kotlinx.coroutines.Job
import io.flutter.plugin.common.MethodChannel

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
    val scope: Json = Json(builderAction = JsonConfigurator.DEFAULT)
    var job: Job? = null
}
