package app.channel

import app.intent.IntentDispatcher
import kotlinx.serialization.json.Json
import kotlinx.coroutines.Job
import io.flutter.plugin.common.MethodChannel

/**
 * Same fields as QoeBridge except the optional ReceiverDispatcher settings.
 */
class QoeStatsBridge(
    dispatcher: IntentDispatcher,
) {
    var channel: MethodChannel? = null
    val dispatcher: IntentDispatcher = dispatcher
    val scope: Json = Json(builderAction = JsonConfigurator.ALTERNATE)
    var job: Job? = null
}
