package app.audio3

import android.os.Handler
import android.os.Looper
import app.rtc4.ValueMapper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel

/**
 * The audio plugin. While attached, the audio route manager's events go to Dart on the event
 * channel `audio_channel/events`, on the main thread: each route event as the manager builds it
 * (currentRoute, reason, origin, previousRoute) and each state or deferred event as {event,
 * value}. A deferred event that came while Dart was not listening is sent when it listens. The
 * stream of each audio scene becomes the one the volume keys adjust.
 */
class AudioChannelPlugin : FlutterPlugin, EventChannel.StreamHandler {
    companion object {
        /**
         * The stream the volume keys adjust while set (AudioManager.STREAM_*); null leaves the
         * keys to the system.
         */
        @JvmField
        @Volatile
        var volumeStream: Int? = null
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var manager: AudioRouteManager? = null
    private var channel: EventChannel? = null
    private var sink: EventChannel.EventSink? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val manager = AudioRouteManager.create(binding.applicationContext)
        this.manager = manager
        manager.routeListener = { stream -> ValueMapper(5).invoke(stream) }
        manager.onRouteEvent = { payload -> send(payload) }
        manager.stateListener = { event, value -> send(mapOf("event" to event, "value" to value)) }
        channel = EventChannel(binding.binaryMessenger, "audio_channel/events").also { it.setStreamHandler(this) }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setStreamHandler(null)
        channel = null
        manager?.apply {
            routeListener = null
            onRouteEvent = null
            stateListener = null
            pendingCallback = null
        }
        manager = null
        volumeStream = null
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        sink = events
        val manager = manager ?: return
        manager.pendingCallback = { event, value -> send(mapOf("event" to event, "value" to value)) }
        manager.pendingEvent?.let { (event, value) ->
            manager.pendingEvent = null
            send(mapOf("event" to event, "value" to value))
        }
    }

    override fun onCancel(arguments: Any?) {
        sink = null
        manager?.pendingCallback = null
    }

    private fun send(event: Map<String, Any?>) {
        mainHandler.post { sink?.success(event) }
    }
}
