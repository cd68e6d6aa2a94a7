package com.dorbevex.im.im_app

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import androidx.lifecycle.lifecycleScope
import app.audio3.AudioChannelPlugin
import app.bridge2.DelegatingAdapter
import app.call.ui2.CallManager
import app.channel.QoeBridge
import app.channel.QoeStatsBridge
import app.channel.collectDeepLinkEvents
import app.channel.collectShareEvents
import app.intent.IntentDispatcher
import app.media3.AudioMethodHandler
import app.media3.EventStreamHandler
import app.media3.LazyProvider
import app.media3.LeaveTask
import app.media3.MethodChannelHolder
import app.media3.NativeMethodHandler
import app.media3.PluginDispatcher
import app.media3.ReceiverDispatcher
import app.media3.RingerModeStreamHandler
import app.media3.RingerReceiverHolder
import app.media3.ScreenshotObserverHandler
import app.media3.SinkStreamHandler
import app.media3.SoundPlayerState
import app.media3.SoundPlayers
import app.media3.SpeechRecorder
import app.media3.ThumbnailChannelHandler
import app.media3.ThumbnailHelper
import app.task.SoundHandler
import channels.ShortcutHandler
import channels.VideoEditorBridge
import com.dorbevex.im.im_app.push.NotificationChannelRegistry
import com.dorbevex.im.im_app.push.NotificationTapActivity
import com.dorbevex.im.im_app.push.PushHandler
import com.dorbevex.im.im_app.push.call.BackgroundTaskChannelHandler
import com.dorbevex.im.im_app.push.call.BluetoothChannelHandler
import com.dorbevex.im.im_app.push.call.CallPushBridge
import com.pichillilorenzo.flutter_inappwebview_android.InAppWebViewFlutterPlugin
import com.umiteam.app.R
import dispatch.DispatcherHolder
import io.agora.rtc2.RtcEngine
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import kotlinx.coroutines.launch
import app.notification.NotificationTapDispatcher
import app.notification.log
import org.json.JSONObject
import font.fallback.AppPrefs
import rtc.plugin.RtcPlugin
import startup.PluginContextHolder

/**
 * Every channel bound in configureFlutterEngine is detached by name in cleanUpFlutterEngine. Names
 * must match exactly, or the old handler stays on the messenger.
 */
class MainActivity : FlutterFragmentActivity() {

    private val clipboardManagerLazy = lazy { getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager }

    // Launch intent whose share/view action was hidden from Flutter in onCreate
    var savedIntent: Intent? = null

    /**
     * Lazy so one instance per activity is shared by configure and cleanup. Reading .value in
     * cleanup creates the instance if configure never ran.
     */
    private val shareInboundLazy = lazy { LazyProvider(this, 1).invoke() as QoeBridge }
    private val shareDeeplinkLazy = lazy { LazyProvider(this, 2).invoke() as QoeStatsBridge }
    private val shareShortcutLazy = lazy { app.channel.MethodChannelHolder() }
    // Turns share/view intents into the share and deep-link event streams.
    val secondaryLazy = lazy { LazyProvider(this, 3).invoke() as IntentDispatcher }
    private val speechRecorderLazy = lazy { SpeechRecorder(this) }
    private val audioManagerLazy = lazy { getSystemService(Context.AUDIO_SERVICE) as AudioManager }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // Drop keep-alive WebView entries that no longer hold a WebView
        val webViewPlugin = flutterEngine.plugins.get(InAppWebViewFlutterPlugin::class.java) as? InAppWebViewFlutterPlugin
        if (webViewPlugin != null) {
            val webViewManager = webViewPlugin.inAppWebViewManager
            if (webViewManager != null) {
                // Removal goes through the iterator; removing from the map while looping over it
                // would throw ConcurrentModificationException.
                val iterator = webViewManager.keepAliveWebViews.entries.iterator()
                while (iterator.hasNext()) {
                    if (iterator.next().value == null) {
                        iterator.remove()
                    }
                }
            }
        }

        // Skipped when the activity is destroyed without finishing, such as a configuration
        // change, so an ongoing call survives recreation.
        if (isFinishing) {
            // Tear down native voice/video call resources once the activity
            // and its FlutterEngine are going away.
            val rtcPlugin =
                flutterEngine.plugins.get(RtcPlugin::class.java) as? RtcPlugin
            if (rtcPlugin != null) {
                val handler = rtcPlugin.rtcHandler
                if (handler != null) {
                    // Each step has its own runCatching, so a failing leaveChannel() still lets
                    // RtcEngine.destroy() run. The engine field is cleared only if destroy() did
                    // not throw.
                    runCatching { handler.leaveChannel() }
                    runCatching {
                        RtcEngine.destroy()
                        handler.engine = null
                    }
                }
                // Runs whenever RtcPlugin is found, even when it has no rtcHandler.
                runCatching { CallManager.endAllCalls() }
            }
        }

        // A new MethodChannel with the same name on the same messenger reaches the same
        // registration, so passing null detaches the handler set in configure.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "l10n_sdk/bridge").setMethodCallHandler(null)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "app/shared_storage").setMethodCallHandler(null)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "app/phone_number").setMethodCallHandler(null)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "app/ringer").setMethodCallHandler(null)

        // Clean up ringer broadcast receiver
        RingerReceiverHolder.receiver?.let { receiver ->
            RingerReceiverHolder.receiver = null
            try {
                RingerReceiverHolder.context?.unregisterReceiver(receiver)
            } catch (_: IllegalArgumentException) {
                // Receiver already unregistered
            }
        }
        RingerReceiverHolder.context = null
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, "app/ringer/events").setStreamHandler(null)

        // Clean up background task channel and stop its service
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "app/background_task").setMethodCallHandler(null)
        // stopService is a no-op if the service is not running.
        applicationContext.stopService(Intent(applicationContext, BackgroundTaskService::class.java))

        // Clean up system audio routing channel
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "app/system_audio").setMethodCallHandler(null)

        // Clean up notification sound player
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "app/notification_sound").setMethodCallHandler(null)
        // Snapshot then clear, so every waiting result is answered exactly once with null, and
        // results added after this line are not touched. The replies are posted to the player's
        // main handler rather than sent from here.
        val pending = SoundPlayerState.pendingResults.toMap()
        SoundPlayerState.pendingResults.clear()
        if (pending.isNotEmpty()) {
            // Complete requests that were still waiting on a sound
            SoundPlayerState.mainHandler.post {
                pending.values.forEach { it.success(null) }
            }
        }
        SoundPlayerState.soundPool?.release()
        SoundPlayerState.soundPool = null
        SoundPlayerState.audioManager = null
        SoundPlayerState.context = null

        // Clean up call sound player
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "app/call_sound").setMethodCallHandler(null)
        SoundPlayers.callPlayer?.soundPool?.release()
        SoundPlayers.mediaPlayer?.soundPool?.release()
        SoundPlayers.callPlayer = null
        SoundPlayers.mediaPlayer = null
        SoundPlayers.appContext = null

        // Clean up screenshot observer
        val watcher = ScreenshotObserverHandler.contentHolder
        if (watcher != null) {
            val observer = watcher.observer
            if (observer != null) {
                watcher.resolver.unregisterContentObserver(observer)
            }
            watcher.observer = null
        }
        ScreenshotObserverHandler.contentHolder = null
        ScreenshotObserverHandler.eventSink = null

        // Clean up screen security handlers
        val ssMessenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(ssMessenger, "app/screen_security").setMethodCallHandler(null)
        EventChannel(ssMessenger, "app/screen_security/events").setStreamHandler(null)

        // Clean up monotonic clock channel
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "app/monotonic_clock").setMethodCallHandler(null)

        // Clean up clipboard channel
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "app/clipboard_clear").setMethodCallHandler(null)

        // Clean up device storage channel
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "app/device_storage").setMethodCallHandler(null)

        // Clean up share plugins (cancels their jobs to prevent leaks)
        val shareInbound = shareInboundLazy.value
        // The jobs were launched in lifecycleScope in configure; they are cancelled here because
        // an engine can be cleaned up while the activity lives on.
        shareInbound.job?.cancel(null)
        shareInbound.job = null
        shareInbound.channel?.setMethodCallHandler(null)
        shareInbound.channel = null
        val shareDeeplink = shareDeeplinkLazy.value
        shareDeeplink.job?.cancel(null)
        shareDeeplink.job = null
        shareDeeplink.channel?.setMethodCallHandler(null)
        shareDeeplink.channel = null
        val shareShortcut = shareShortcutLazy.value
        shareShortcut.channel?.setMethodCallHandler(null)
        shareShortcut.channel = null

        // Clean up shortcut MethodChannel
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "im/shortcut").setMethodCallHandler(null)
        // onCreate and onNewIntent read this holder; once it is null, shortcut commands are not
        // sent.
        MethodChannelHolder.channel = null

        // Clean up clipboard image channel
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "app/clipboard_image").setMethodCallHandler(null)

        // Cancel any active recording, then clean up speech recorder channels
        val speechRecorder = speechRecorderLazy.value
        // The recording is cancelled while the event sink is still set; the sink is cleared last.
        speechRecorder.cancel(null)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "app/speech_recorder").setMethodCallHandler(null)
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, "app/speech_recorder/events").setStreamHandler(null)
        speechRecorder.eventSink = null

        // Release video editor work on its own executor
        VideoEditorBridge.executor.execute { VideoEditorBridge.releaseAll() }
        val videoMessenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(videoMessenger, "app/video_editor").setMethodCallHandler(null)

        // Photo asset helper state is only touched from the main thread
        check(Looper.myLooper() == ThumbnailHelper.mainHandler.looper)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "app/photo_asset").setMethodCallHandler(null)
        // Complete pending MethodChannel.Result objects so they don't leak
        ThumbnailHelper.releasePending()
        // Cancel all in-flight thumbnail tasks
        ThumbnailHelper.cancelAll()
        ThumbnailHelper.context = null

        // Clean up general channel
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "im/general").setMethodCallHandler(null)

        // runOnUiThread runs at once when already on the UI thread, otherwise it posts.
        runOnUiThread { AppStartWorker.cancel(applicationContext) }
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "app/auto_start").setMethodCallHandler(null)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "app/version_update").setMethodCallHandler(null)

        // Pairs with CallPushBridge.register, the last step of configureFlutterEngine.
        CallPushBridge.unregister(flutterEngine)

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "app/bluetooth_enable").setMethodCallHandler(null)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "app/bluetooth_bond").setMethodCallHandler(null)

        // super runs last, after every channel and holder above is released.
        super.cleanUpFlutterEngine(flutterEngine)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        GeneratedPluginRegistrant.registerWith(flutterEngine)

        // Initialize AppPrefs with plain SharedPreferences once per process
        if (AppPrefs.appSharedPrefs == null) {
            val appContext = applicationContext
            AppPrefs.appSharedPrefs =
                appContext.getSharedPreferences("app_shared", Context.MODE_PRIVATE)
            AppPrefs.flutterSharedPrefs =
                appContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        }

        // l10n SDK bridge
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "l10n_sdk/bridge").setMethodCallHandler(PluginDispatcher(0))

        // Shared storage
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "app/shared_storage"
        ).setMethodCallHandler(PluginDispatcher(1))

        // Phone number retrieval
        val phoneNumberReader = DelegatingAdapter(this)
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "app/phone_number"
        ).setMethodCallHandler(LeaveTask(phoneNumberReader, 1))

        // Ringer silent mode detection
        val ringerAudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "app/ringer"
        ).setMethodCallHandler(AudioMethodHandler(ringerAudioManager, 0))

        // Ringer mode real-time event channel
        RingerReceiverHolder.context = applicationContext
        EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "app/ringer/events"
        ).setStreamHandler(RingerModeStreamHandler(ringerAudioManager))

        // Background task channel
        val appContext = applicationContext
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "app/background_task"
        ).setMethodCallHandler(BackgroundTaskChannelHandler(appContext))

        // System audio routing channel
        val systemAudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "app/system_audio"
        ).setMethodCallHandler(AudioMethodHandler(systemAudioManager, 1))

        // Notification sound player
        SoundPlayerState.context = applicationContext
        SoundPlayerState.audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "app/notification_sound"
        ).setMethodCallHandler(PluginDispatcher(2))

        // Call sound player
        SoundPlayers.appContext = applicationContext
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "app/call_sound"
        ).setMethodCallHandler(SoundHandler(0))

        // Screen security handlers
        val ssMessenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(
            ssMessenger,
            "app/screen_security"
        ).setMethodCallHandler(NativeMethodHandler(this, 6))
        EventChannel(ssMessenger, "app/screen_security/events")
            .setStreamHandler(SinkStreamHandler())

        // Monotonic clock channel
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "app/monotonic_clock"
        ).setMethodCallHandler(NativeMethodHandler(this, 5))

        // Clipboard clear channel
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "app/clipboard_clear"
        ).setMethodCallHandler(NativeMethodHandler(this, 2))

        // Device storage channel
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "app/device_storage"
        ).setMethodCallHandler(NativeMethodHandler(this, 4))

        // Share plugins — bind channels and start listening in the activity's lifecycle scope
        val shareInbound = shareInboundLazy.value
        val inboundScope = lifecycleScope
        val inboundChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "app/share.inbound")
        inboundChannel.setMethodCallHandler(LeaveTask(shareInbound, 3))
        shareInbound.channel = inboundChannel
        // The channel and job are stored on the plugin so cleanup can cancel and detach them.
        shareInbound.job = inboundScope.launch { collectShareEvents(shareInbound) }

        val shareDeeplink = shareDeeplinkLazy.value
        val deeplinkScope = lifecycleScope
        val deeplinkChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "app/share.deeplink")
        // Deep links only flow to Dart; every method call on this channel is answered notImplemented.
        deeplinkChannel.setMethodCallHandler(PluginDispatcher(7))
        shareDeeplink.channel = deeplinkChannel
        shareDeeplink.job = deeplinkScope.launch { collectDeepLinkEvents(shareDeeplink) }

        val shareShortcut = shareShortcutLazy.value
        val shortcutShareChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "app/share.shortcut")
        shortcutShareChannel.setMethodCallHandler(PluginDispatcher(7))
        shareShortcut.channel = shortcutShareChannel

        // "im/shortcut" command bridge for launcher shortcuts
        val shortcutChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "im/shortcut")
        // Set before the handler is attached; onCreate and onNewIntent read it to send shortcut
        // commands.
        MethodChannelHolder.channel = shortcutChannel
        shortcutChannel.setMethodCallHandler(NativeMethodHandler(this, 9))

        // Clipboard image
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "app/clipboard_image"
        ).setMethodCallHandler(NativeMethodHandler(this, 3))

        // Speech recorder
        val speechRecorder = speechRecorderLazy.value
        val speechMessenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(speechMessenger, "app/speech_recorder")
            .setMethodCallHandler(LeaveTask(speechRecorder, 2))
        EventChannel(speechMessenger, "app/speech_recorder/events")
            .setStreamHandler(EventStreamHandler(speechRecorder))

        // Video editor
        val videoMessenger = flutterEngine.dartExecutor.binaryMessenger
        val videoRenderer = flutterEngine.renderer
        MethodChannel(videoMessenger, "app/video_editor").setMethodCallHandler(ThumbnailChannelHandler(videoRenderer, 1))

        // Photo assets; helper state is only touched from the main thread
        check(Looper.myLooper() == ThumbnailHelper.mainHandler.looper)
        ThumbnailHelper.context = applicationContext
        val photoMessenger = flutterEngine.dartExecutor.binaryMessenger
        val photoRenderer = flutterEngine.renderer
        MethodChannel(
            photoMessenger,
            "app/photo_asset"
        ).setMethodCallHandler(ThumbnailChannelHandler(photoRenderer, 0))

        // General channel
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "im/general"
        ).setMethodCallHandler(NativeMethodHandler(this, 7))

        // Auto-start settings
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "app/auto_start"
        ).setMethodCallHandler(NativeMethodHandler(this, 0))

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "app/version_update"
        ).setMethodCallHandler(NativeMethodHandler(this, 8))

        // Bluetooth enable/disable channel
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "app/bluetooth_enable"
        ).setMethodCallHandler(NativeMethodHandler(this, 1))

        val bondContext = applicationContext
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "app/bluetooth_bond"
        ).setMethodCallHandler(BluetoothChannelHandler(bondContext))

        // Runs after every channel above is bound.
        CallPushBridge.register(this, flutterEngine)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // With no volumeStream set, every key goes to the default handling.
        val stream = AudioChannelPlugin.volumeStream ?: return super.dispatchKeyEvent(event)

        val direction = when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> AudioManager.ADJUST_RAISE
            KeyEvent.KEYCODE_VOLUME_DOWN -> AudioManager.ADJUST_LOWER
            else -> return super.dispatchKeyEvent(event)
        }

        // Only ACTION_DOWN adjusts, so key repeat gives one step per repeated DOWN event. The
        // matching ACTION_UP is still consumed below.
        if (event.action == KeyEvent.ACTION_DOWN) {
            audioManagerLazy.value.adjustStreamVolume(
                stream,
                direction,
                AudioManager.FLAG_SHOW_UI
            )
        }
        // Volume key events are consumed here so the system doesn't adjust another stream
        return true
    }

    /**
     * Returns true if this Intent looks like an App Link (custom URL scheme deep link).
     * These Intents should be forwarded to Flutter without modification.
     */
    fun isAppLinkIntent(intent: Intent): Boolean {
        if (intent.action == Intent.ACTION_VIEW) {
            val scheme = intent.data?.scheme
            if (scheme != null) {
                val appLinkScheme = getString(R.string.app_link_scheme)
                if (appLinkScheme.isNotEmpty() && scheme.equals(appLinkScheme, ignoreCase = true)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Dispatcher, notification channels and push setup all run before super.onCreate(), which may
     * attach the engine.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Install the dispatcher once per process
        if (!PluginContextHolder.initialized) {
            PluginContextHolder.initialized = true
            DispatcherHolder.dispatcher = PluginDispatcher(3)
        }

        // Create push notification channels before super.onCreate() runs.
        NotificationChannelRegistry.ensureAll(this)

        // Initialize push handler early so the launch payload is buffered.
        PushHandler.init(this)
        PushHandler.fetchInitialTokenIfNeeded(this)

        // Hand a pending notification tap payload to Dart.
        dispatchPendingNotificationTap()

        // Check if this is a custom scheme deep link at startup
        val launchIntent = intent
        if (launchIntent != null) {
            if (isAppLinkIntent(launchIntent)) {
                // Keep the Intent as-is so FlutterActivity can deliver it to Flutter.
            } else if (launchIntent.hasExtra("shortcut")) {
                // Shortcut cold-start: keep the Intent intact.
            } else {
                when (launchIntent.action) {
                    // An ACTION_VIEW reaching this branch is not an app link and has no "shortcut"
                    // extra. Intent(launchIntent) copies it before the original is changed in
                    // place.
                    Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE, Intent.ACTION_VIEW -> {
                        // Keep a copy, then hide ACTION_SEND/VIEW so super.onCreate() doesn't re-process it for Flutter.
                        savedIntent = Intent(launchIntent)
                        // Only the action and data are replaced; extras stay on the launch intent
                        // that super.onCreate() sees.
                        launchIntent.action = Intent.ACTION_MAIN
                        launchIntent.data = null
                    }
                    // A call notification's intent (no action) that starts the app cold carries its
                    // push fields as extras: they go to Dart as onNewIntent's do, cached until the
                    // engine attaches.
                    null -> lifecycleScope.launch { PushHandler.handleIntent(this@MainActivity, launchIntent) }
                }
            }
        }

        super.onCreate(savedInstanceState)

        // Cold-start shortcut dispatch through the "im/shortcut" channel
        val freshIntent = intent
        // The shortcut branch above left this intent unchanged, so action and extra are still as
        // launched.
        if (freshIntent != null &&
            freshIntent.action == Intent.ACTION_VIEW &&
            freshIntent.hasExtra("shortcut")
        ) {
            val command = freshIntent.getStringExtra("shortcut")
            if (command != null) {
                // Delay 2s so Dart has time to finish its init chain before the command arrives.
                // The channel is read when the delay ends, since the engine is configured after onCreate.
                Handler(Looper.getMainLooper()).postDelayed(
                    { MethodChannelHolder.channel?.invokeMethod(ShortcutHandler.METHOD_ON_COMMAND, command) },
                    2000L
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        // Computed before super.onNewIntent() and setIntent(), from the intent as delivered.
        val isDeepLink = isAppLinkIntent(intent)
        super.onNewIntent(intent)
        // Later getIntent() calls return this intent, not the launch one.
        setIntent(intent)

        // Shortcut intents that are not ACTION_VIEW, have no string value, or arrive while
        // MethodChannelHolder.channel is null are dropped. They never reach the push path below.
        if (intent.hasExtra("shortcut")) {
            if (intent.action == Intent.ACTION_VIEW &&
                intent.hasExtra("shortcut")
            ) {
                val command = intent.getStringExtra("shortcut")
                if (command != null) {
                    val ch = MethodChannelHolder.channel
                    if (ch != null) {
                        // The engine is already alive here; a short delay lets Flutter
                        // finish processing onNewIntent before the dispatch.
                        Handler(Looper.getMainLooper()).postDelayed(
                            { ch.invokeMethod(ShortcutHandler.METHOD_ON_COMMAND, command) },
                            1000L
                        )
                        return
                    }
                }
            }
        } else if (!isDeepLink) {
            // Deep links pass through to FlutterActivity; everything else is handled here.
            dispatchPendingNotificationTap()
            // Runs in lifecycleScope, so handling stops if the activity is destroyed first.
            lifecycleScope.launch {
                PushHandler.handleIntent(this@MainActivity, intent)
            }
            return
        }
    }

    /** Hands the share/view intent hidden in onCreate to the share and deep-link streams, once. */
    fun replayPendingShareIntent() {
        ReceiverDispatcher(0, this, MainActivity::class.java, "replayPendingShareIntent", "replayPendingShareIntent()V", 0, 0).invoke()
    }

    companion object {
        /**
         * Flattens only top-level keys. Nested objects and arrays stay as org.json values, and
         * explicit JSON nulls arrive as JSONObject.NULL, not Kotlin null.
         */
        fun dispatchPendingNotificationTap() {
            val payload = NotificationTapActivity.takePendingPayload() ?: return
            try {
                val json = JSONObject(payload)
                val map = buildMap<String, Any?> {
                    val keys = json.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        put(key, json.opt(key))
                    }
                }
                NotificationTapDispatcher.dispatchTap(map)
            } catch (e: Exception) {
                log("invokeOnNotificationTap parse failed: ${e.message}")
            }
        }
    }
}
