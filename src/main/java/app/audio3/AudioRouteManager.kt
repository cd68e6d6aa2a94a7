/*
 * Owns the device's call audio: it sets the audio mode, audio focus and output route (speaker,
 * earpiece, Bluetooth) for named scenes, and reports route changes to listeners. setScene picks a
 * mode from the scene, requests or drops focus and reports a stream type; setRoute then switches
 * the output, either directly through AudioManager or by handing the request to an attached
 * TelecomConnection. The try*Route helpers write a reason into failureReason, which setRoute turns
 * into an error code. Successful switches and scene changes end in emit, which sends a payload to
 * onRouteEvent and the current route name to every entry in routeObservers. A shared lock
 * serialises scene, release and routing work, and emit runs after that lock is released.
 */
package app.audio3

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import androidx.camera.video.internal.audio.f_2
import app.call.ui2.TelecomConnection
import app.channel2.ChannelError
import app.rtc4.BandKind
import app.util.coroutines.AudioDebugConfig
import java.util.Objects

class AudioRouteManager(context: Context) {

    companion object {
        @Volatile
        private var instance: AudioRouteManager? = null

        /**
         * Double-checked singleton: only the first call builds the manager, so the context passed
         * on later calls is ignored.
         */
        fun create(context: Context): AudioRouteManager {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = AudioRouteManager(context)
                    }
                }
            }
            return instance!!
        }

        /**
         * Maps AudioDeviceInfo types to the route names used by setRoute and currentRoute; for
         * example TYPE_USB_HEADSET gives "wiredHeadset", and both SCO and A2DP give "bluetooth".
         * Any other type gives "unknown", which getAudioDevices skips.
         */
        fun routeNameForType(type: Int): String = when (type) {
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
            AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET -> "wiredHeadset"
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "bluetooth"
            else -> "unknown"
        }

        /**
         * Labels a Bluetooth profile state and keeps its number in parentheses; logDiagnostics is
         * the only caller shown.
         */
        fun profileStateLabel(state: Int): String = when (state) {
            BluetoothProfile.STATE_DISCONNECTED -> "已斷開(0)"
            BluetoothProfile.STATE_CONNECTING -> "連線中(1)"
            BluetoothProfile.STATE_CONNECTED -> "已連線(2)"
            BluetoothProfile.STATE_DISCONNECTING -> "斷線中(3)"
            else -> "未知($state)"
        }
    }

    private val am: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Guards scene, release and routing changes, as well as the pendingCallback/pendingEvent pair.
     */
    private val lock = Any()
    /**
     * Scenes in which isRoutingAllowed always permits setRoute.
     */
    private val communicationScenes = setOf(
        "voiceCall",
        "videoCall",
        "voiceMessage",
        "outgoingDialing",
    )
    /**
     * Scenes that keep audio focus in requestFocus; any other scene (for example "incomingRing" or
     * "idle") abandons focus instead.
     */
    private val routingScenes = setOf(
        "voiceCall",
        "videoCall",
        "outgoingDialing",
        "voiceMessage",
        "recording",
        "ambientPlayback",
        "mediaPlayback",
    )

    var stateListener: ((String, Boolean?) -> Unit)? = null
    var routeListener: ((Int) -> Unit)? = null
    @Volatile
    private var focusRequested = false
    private var focusRequest: AudioFocusRequest? = null
    @Volatile
    private var focusGranted = false
    /**
     * Lets abandonFocus return early when no focus request is outstanding.
     */
    @Volatile
    private var hasFocusRequest = false
    private val focusChangeListener = BandKind(this, 3)
    @Volatile
    private var currentScene: String = "idle"
    @Volatile
    private var sceneParams: Map<String, Any?> = emptyMap()
    @Volatile
    private var attempt = 0
    @Volatile
    private var overridePending = false
    @Volatile
    private var previousRoute: String? = null

    @Volatile
    var modeListener: ListenerRegistration? = null

    @Volatile
    var ringPlaying = false
    @Volatile
    var failureReason: String? = null
    @Volatile
    var onRouteEvent: ((Map<String, Any?>) -> Unit)? = null
    @Volatile
    var pendingCallback: ((String, Boolean?) -> Unit)? = null
    /**
     * Holds an origin that deferCallback could not deliver because no pendingCallback was set.
     */
    var pendingEvent: Pair<String, Boolean?>? = null

    @Volatile
    var externalRouter: TelecomConnection? = null
    @Volatile
    private var pendingRoute: String? = null
    @Volatile
    var routeReason: String? = null

    @Volatile
    var lastRouteRequestTime: Long = 0L
        private set

    @Volatile
    var lastEventTime: Long = 0L
        private set

    /**
     * Increments on each emit in debug mode; the delayed follow-ups capture the value current when
     * they were posted.
     */
    @Volatile
    var generation = 0
        private set
    var observedMode = 0
    private val mainHandler: Handler by lazy { android.os.Handler(android.os.Looper.getMainLooper()) }

    /**
     * The mode listener exists only on API 31+ and is registered on the main executor; older
     * versions get no mode callbacks.
     */
    init {
        // Track audio mode changes on Android 12+
        val modeChangedListener = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ModeChangedListener(this) else null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && modeChangedListener != null) {
            am.addOnModeChangedListener(
                context.mainExecutor,
                modeChangedListener
            )
        }
    }

    /**
     * Keyed so callers can replace or remove their observer; emit calls each one with the route
     * name.
     */
    val routeObservers = LinkedHashMap<Any, (String) -> Unit>()

    /**
     * Attaches the telecom connection and, if a route was requested before it existed, applies
     * that route now with a fresh request time and zero retries.
     */
    fun applyPendingRoute(connection: TelecomConnection) {
        externalRouter = connection
        pendingRoute?.let {
            // Cleared before the route is applied, so the same request is never replayed twice.
            pendingRoute = null
            val audioRoute = TelecomConnection.toAudioRoute(it)
            // A target that TelecomConnection cannot map is dropped without error.
            if (audioRoute != null) {
                connection.requestedRoute = it
                connection.requestedAt = System.currentTimeMillis()
                connection.retryCount = 0
                connection.setAudioRoute(audioRoute)
            }
        }
    }

    fun notifyState(event: String, value: Boolean?) {
        stateListener?.invoke(event, value)
    }

    fun recordEventTime(action: String) {
        lastEventTime = System.currentTimeMillis()
    }

    /**
     * If a pendingCallback exists, it clears any stored event and is invoked with the origin;
     * otherwise the origin is stored as pendingEvent. The callback runs after the lock is
     * released.
     */
    fun deferCallback(origin: String) {
        val listener = synchronized(lock) {
            pendingCallback?.also { pendingEvent = null } ?: run { pendingEvent = origin to null; null }
        }
        listener?.invoke(origin, null)
    }

    /**
     * Publishes the current route, first to onRouteEvent as a map with reason and origin, then to
     * each route observer.
     */
    fun emit(reason: String, origin: String?) {
        logDiagnostics()
        val tag = "emit:$reason"
        if (AudioDebugConfig.enabled) {
            // Debug only: schedule follow-up checks at increasing delays
            generation++
            val currentGeneration = generation
            // In debug mode, five follow-ups are posted on the main thread, 500 ms to 5 s after
            // the emit, each carrying the generation and tag.
            val delays = longArrayOf(500L, 1000L, 2000L, 3000L, 5000L)
            for (delay in delays) {
                mainHandler.postDelayed(f_2(this, currentGeneration, delay, tag), delay)
            }
        }
        val route = currentRoute()
        val payload = mutableMapOf<String, Any?>(
            "currentRoute" to route,
            "reason" to reason,
            "origin" to origin,
        )
        // A change is reported only between two known routes; for example, "speaker" then
        // "bluetooth" adds previousRoute="speaker", but "unknown" then "bluetooth" adds nothing.
        val previous = previousRoute
        if (previous != null && previous != "unknown" && previous != route) {
            payload["previousRoute"] = previous
        }
        previousRoute = route
        onRouteEvent?.invoke(payload)
        // Iterates over a copy, so an observer that adds or removes observers does not disturb the
        // loop.
        for (observer in routeObservers.values.toList()) {
            observer(route)
        }
    }

    // ===== 場景管理 =====

    fun setScene(scene: String, params: Map<String, Any?>?) {
        // Scene state, mode, focus and stream type all change under the lock, so setRoute never
        // sees a half-applied scene.
        synchronized(lock) {
            currentScene = scene
            sceneParams = params ?: emptyMap()
            Objects.toString(sceneParams)
            logDiagnostics()
            // "recording" uses communication mode unless preferNoiseSuppression is explicitly
            // false; a missing or non-Boolean value counts as true.
            val desiredMode = when (scene) {
                "incomingRing" -> AudioManager.MODE_RINGTONE
                "voiceCall", "videoCall", "outgoingDialing", "voiceMessage" -> AudioManager.MODE_IN_COMMUNICATION
                "recording" -> if (sceneParams["preferNoiseSuppression"] as? Boolean ?: true) AudioManager.MODE_IN_COMMUNICATION else AudioManager.MODE_NORMAL
                else -> AudioManager.MODE_NORMAL
            }
            am.mode
            am.mode
            recordEventTime("setScene(scene=$scene) mode=$desiredMode")
            // A new scene starts with no routing attempts and no pending override.
            attempt = 0
            overridePending = false
            // The mode is written only when it differs from the current one.
            if (am.mode != desiredMode) {
                am.mode = desiredMode
            }
            // Focus is settled before the stream type is reported, and both happen before the
            // emit.
            requestFocus(scene)
            applySceneRouteType(scene)
        }
        // Emitted outside the lock, so observers may call back into this manager.
        emit("categoryChange", "sdkSceneConfig")
    }

    /**
     * Returns to idle: clears the routing state, drops the forced device, restores normal mode,
     * reports the default stream and abandons focus. Any exception is swallowed.
     */
    fun release() {
        synchronized(lock) {
            try {
                logDiagnostics()
                currentScene = "idle"
                previousRoute = null
                pendingRoute = null
                // API 31+ clears the chosen communication device; older versions turn off the
                // speakerphone and SCO flags directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    recordEventTime("release clearCommunicationDevice()")
                    am.clearCommunicationDevice()
                } else {
                    am.isSpeakerphoneOn = false
                    try { am.stopBluetoothSco() } catch (_: Exception) {}
                    am.isBluetoothScoOn = false
                }
                recordEventTime("release mode=NORMAL")
                am.mode = AudioManager.MODE_NORMAL
                applySceneRouteType("idle")
                abandonFocus()
            } catch (e: Exception) {
                "release failed: ${e.message}"
            }
        }
    }

    /** [setRoute] for a host API call: a refused switch (outside a call no scene allows one) throws the manager's error. */
    fun switchRoute(target: String) {
        val result = setRoute(target)
        // Every failed result from setRoute carries a non-null errorCode, so the cast holds for
        // each refusal path.
        if (result["success"] != true) throw ChannelError(result["errorCode"] as String, result["errorMessage"] as String?, null)
    }

    /**
     * Returns a map of success, errorCode, errorMessage and verified. On success it emits
     * "routeOverride" after releasing the lock; failures emit nothing.
     */
    fun setRoute(target: String): Map<String, Any?> {
        "setRoute 進入 目標=$target"
        logDiagnostics()
        attempt = 0
        overridePending = false
        // Remembered only while no connection is attached, so applyPendingRoute can replay it
        // later.
        if (externalRouter == null) pendingRoute = target
        val connection = externalRouter
        // On the delegated path, success means only that the target maps to a telecom route;
        // verified is always false.
        if (connection != null) {
            // An external telecom connection owns routing; hand the request to it
            routeReason = "sdkRouteRequest"
            lastRouteRequestTime = System.currentTimeMillis()
            val audioRoute = TelecomConnection.toAudioRoute(target)
            if (audioRoute != null) {
                connection.requestedRoute = target
                connection.requestedAt = System.currentTimeMillis()
                connection.retryCount = 0
                connection.setAudioRoute(audioRoute)
            }
            val success = audioRoute != null
            return mapOf(
                "success" to success, "errorCode" to if (success) null else "systemApiError", "errorMessage" to if (success) null else "external route executor rejected $target", "verified" to false
            )
        }
        // mediaPlayback is allowed to switch even though isRoutingAllowed rejects it.
        val mediaScenes = setOf("mediaPlayback")
        am.mode; am.isSpeakerphoneOn; am.isBluetoothScoOn
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val comm = am.getCommunicationDevice()
            comm?.type
            Objects.toString(comm?.productName)
            val devs = am.availableCommunicationDevices
            devs.joinToString { "${it.type}:${it.productName}" }
        }
        val (result, callbackOrigin) = synchronized(lock) {
            if (!isRoutingAllowed(currentScene, sceneParams) && currentScene !in mediaScenes) {
                val result = mapOf(
                    "success" to false, "errorCode" to "unsupportedScene", "errorMessage" to "Scene $currentScene does not support route switching", "verified" to false
                )
                return@synchronized result to null
            }
            // A media scene is raised to communication mode first, because speaker, earpiece and
            // SCO selection act on communication audio.
            if (currentScene in mediaScenes && am.mode != AudioManager.MODE_IN_COMMUNICATION) {
                recordEventTime("setRoute 媒體場景臨時升 mode=IN_COMMUNICATION")
                am.mode = AudioManager.MODE_IN_COMMUNICATION
            }
            failureReason = null
            // A wired headset is never selected here; the request is refused with
            // "wiredHeadsetAutoManaged".
            if (target == "wiredHeadset") {
                val result = mapOf(
                    "success" to false, "errorCode" to "wiredHeadsetAutoManaged", "errorMessage" to "Wired headset routing is managed by the system", "verified" to false
                )
                return@synchronized result to null
            }
            // Example: with Bluetooth off, tryBluetoothRoute sets "bluetoothDisabled", the speaker
            // is selected, and the saved reason is restored, so the result is errorCode
            // "bluetoothDisabled".
            val success = when (target) {
                "speaker" -> trySpeakerRoute();
                "earpiece" -> tryEarpieceRoute()
                // On Bluetooth failure fall back to the speaker but report the Bluetooth failure reason
                "bluetooth" -> tryBluetoothRoute().also { if (!it) { val savedReason = failureReason; trySpeakerRoute(); failureReason = savedReason } }
                else -> { failureReason = "unknown"; false }
            }
            // verified is true only on API 31+, when the communication device now maps to the
            // target name; for example, a SCO device after target "bluetooth". On older versions
            // it stays false.
            var success2 = false
            if (success) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val dev = am.getCommunicationDevice()
                    val currentRouteStr = if (dev != null) routeNameForType(dev.type) else "unknown"
                    dev?.type; val productName = dev?.productName
                    currentRouteStr == target
                    Objects.toString(productName)
                    success2 = currentRouteStr == target
                } else {
                    am.isSpeakerphoneOn; am.isBluetoothScoOn
                }
                // The second element is the emit reason; null means no emit.
                return@synchronized mapOf(
                    "success" to true, "errorCode" to null, "errorMessage" to null, "verified" to success2
                ) to "routeOverride"
            } else {
                // A failure that left no reason, such as a false return from
                // setCommunicationDevice, is reported as "systemApiError".
                val errKey = failureReason ?: "systemApiError"
                val errMsg = when (errKey) {
                    "ringPlaying" -> "Cannot switch route while ring is playing"
                    "deviceUnavailable" -> "Target device not available"
                    "bluetoothDisabled" -> "Bluetooth not available, fell back to speaker"
                    else -> "Failed to set route to $target"
                }
                return@synchronized mapOf(
                    "success" to false, "errorCode" to errKey, "errorMessage" to errMsg, "verified" to false
                ) to null
            }
        }
        callbackOrigin?.let { emit(it, "sdkRouteRequest") }
        currentRoute()
        result.toString()
        return result
    }

    /**
     * Communication scenes always allow routing; "recording" follows preferNoiseSuppression
     * (default true); all other scenes are refused.
     */
    private fun isRoutingAllowed(scene: String, params: Map<String, Any?>): Boolean {
        if (scene in communicationScenes) return true
        if (scene == "recording") return params["preferNoiseSuppression"] as? Boolean ?: true
        return false
    }

    /**
     * SCO is switched off first so audio cannot stay on the headset. API 31+ selects the built-in
     * speaker as communication device, and older versions turn on the speakerphone.
     */
    private fun trySpeakerRoute(): Boolean {
        return try {
            am.isBluetoothScoOn = false
            try { am.stopBluetoothSco() } catch (_: Exception) {}
            val success = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) applyCommunicationDevice(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) else true.also { am.isSpeakerphoneOn = true }
            success
        } catch (e: Exception) { e.message; failureReason = "systemApiError"; false }
    }

    /**
     * Refused while the ring plays. Otherwise SCO is stopped and the built-in earpiece is selected
     * (API 31+) or the speakerphone is turned off.
     */
    private fun tryEarpieceRoute(): Boolean {
        am.mode?.let { "tryEarpieceRoute mode=$it" }
        if (ringPlaying) { failureReason = "ringPlaying"; return false }
        try { am.stopBluetoothSco() } catch (e: Exception) { e.message }
        return try {
            am.isBluetoothScoOn = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val success = applyCommunicationDevice(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
                if (success && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val dev = am.getCommunicationDevice()
                    dev?.type; val productName = dev?.productName; am.isSpeakerphoneOn; Objects.toString(productName)
                }
                success
            } else { am.isSpeakerphoneOn = false; am.isSpeakerphoneOn; true }
        } catch (e: Exception) { e.message; failureReason = "systemApiError"; false }
    }

    /**
     * Fails with "bluetoothDisabled" when there is no adapter or it is off. API 31+ needs an
     * available SCO communication device, and older versions need SCO available off-call, before
     * starting SCO.
     */
    private fun tryBluetoothRoute(): Boolean {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null || !adapter.isEnabled) { failureReason = "bluetoothDisabled"; return false }
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val success = applyCommunicationDevice(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
                if (!success) failureReason = "deviceUnavailable"
                success
            } else {
                if (!am.isBluetoothScoAvailableOffCall) { failureReason = "deviceUnavailable"; return false }
                am.isSpeakerphoneOn = false
                am.startBluetoothSco()
                am.isBluetoothScoOn = true
                true
            }
        } catch (e: Exception) { e.message; failureReason = "systemApiError"; false }
    }

    /**
     * Used only on API 31+. It picks the first available communication device of the given type
     * and returns what setCommunicationDevice reports; with no match it fails with
     * "deviceUnavailable".
     */
    private fun applyCommunicationDevice(type: Int): Boolean {
        if (ringPlaying) { failureReason = "ringPlaying"; return false }
        val devices = am.availableCommunicationDevices
        devices.joinToString { "${it.type}:${it.productName}" }
        devices.firstOrNull { it.type == type }?.let { device ->
            device.type; Objects.toString(device.productName)
            recordEventTime("applyCommunicationDevice setCommunicationDevice(type=${device.type})")
            return am.setCommunicationDevice(device)
        }
        failureReason = "deviceUnavailable"; return false
    }

    /**
     * Lists output devices that have a known route name; isConnected is always true, and address
     * is read inside a try because the read may throw, giving null.
     */
    fun getAudioDevices(): ArrayList<Map<String, Any?>> {
        val devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS); val result = ArrayList<Map<String, Any?>>(); val unknownTypes = ArrayList<String>()
        for (device in devices) {
            val type = routeNameForType(device.type)
            if (type == "unknown") { unknownTypes.add("${device.type}#${device.id}"); continue }
            result.add(mapOf("id" to device.id.toString(), "name" to (device.productName?.toString() ?: ""), "type" to type, "isConnected" to true, "address" to try { device.address } catch (e: Exception) { null }))
        }
        if (unknownTypes.isNotEmpty() && AudioDebugConfig.enabled) unknownTypes.toString(); return result
    }

    /**
     * Priority: the external connection, then the API 31+ communication device, then the SCO and
     * speakerphone flags, then a scan of the outputs.
     */
    fun currentRoute(): String {
        val router = externalRouter
        if (router != null) return router.routeName
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val device = am.getCommunicationDevice()
            if (device != null) return routeNameForType(device.type)
        }
        if (am.isBluetoothScoOn) return "bluetooth"
        if (am.isSpeakerphoneOn) return "speaker"
        // The first wired, USB-headset or SCO output decides the route; other outputs are skipped,
        // and with no match the result is "earpiece".
        val devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        for (device in devices) {
            return when (device.type) {
                AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "wiredHeadset"
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "bluetooth"
                AudioDeviceInfo.TYPE_USB_HEADSET -> "wiredHeadset"
                else -> continue
            }
        }
        return "earpiece"
    }

    /**
     * Reports the stream type that fits the scene to routeListener; "idle", "recording" and
     * unlisted scenes report USE_DEFAULT_STREAM_TYPE.
     */
    private fun applySceneRouteType(scene: String) {
        val streamType = when (scene) {
            "incomingRing" -> AudioManager.STREAM_RING
            "voiceCall" -> AudioManager.STREAM_VOICE_CALL
            "videoCall" -> AudioManager.STREAM_VOICE_CALL
            "voiceMessage" -> AudioManager.STREAM_MUSIC
            "ambientPlayback" -> AudioManager.STREAM_MUSIC
            "mediaPlayback" -> AudioManager.STREAM_MUSIC
            "outgoingDialing" -> AudioManager.STREAM_VOICE_CALL
            else -> AudioManager.USE_DEFAULT_STREAM_TYPE
        }
        routeListener?.invoke(streamType)
    }

    /**
     * Once focus is granted, later scenes in routingScenes reuse it, even when their attributes
     * would differ. mediaPlayback asks with media/movie, ambientPlayback with media/music, and
     * every other scene with voice-communication/speech, all as transient gain with no delayed
     * grant.
     */
    private fun requestFocus(scene: String) {
        if (scene !in routingScenes) { abandonFocus(); return }
        if (focusGranted) return
        val isMedia = scene == "mediaPlayback"
        val isAmbientOrMedia = scene == "ambientPlayback" || isMedia
        val usage = if (isAmbientOrMedia) AudioAttributes.USAGE_MEDIA else AudioAttributes.USAGE_VOICE_COMMUNICATION
        val content = if (isMedia) AudioAttributes.CONTENT_TYPE_MOVIE else if (isAmbientOrMedia) AudioAttributes.CONTENT_TYPE_MUSIC else AudioAttributes.CONTENT_TYPE_SPEECH
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(AudioAttributes.Builder().setUsage(usage).setContentType(content).build()).setOnAudioFocusChangeListener(focusChangeListener).setAcceptsDelayedFocusGain(false).build()
        focusRequest = request
        focusGranted = am.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        hasFocusRequest = true
        recordEventTime("requestAudioFocus(GAIN_TRANSIENT) scene=$scene 取得=$focusGranted")
    }

    /**
     * Focus changes of the scene's focus request: a loss marks focus as not held, so the next
     * setScene asks again; a gain marks it held.
     */
    fun onFocusChange(focusChange: Int) {
        // Only AUDIOFOCUS_GAIN counts as held; any other value, including a transient gain, marks
        // focus as not held.
        focusGranted = focusChange == AudioManager.AUDIOFOCUS_GAIN
        recordEventTime("onAudioFocusChange($focusChange) 取得=$focusGranted")
    }

    /**
     * Clears the request flags before releasing the stored request, so a repeated call returns
     * early and does nothing.
     */
    private fun abandonFocus() {
        focusRequested = false; if (!hasFocusRequest) return
        hasFocusRequest = false; focusGranted = false
        focusRequest?.let { am.abandonAudioFocusRequest(it) }
        focusRequest = null
        recordEventTime("abandonAudioFocus()")
    }

    /**
     * Runs only in debug mode. It reads the mode, communication device, outputs, speaker/SCO flags
     * and Bluetooth profile states into labels; the event age is in seconds, so 2500 ms ago gives
     * "2.5".
     */
    fun logDiagnostics() {
        if (!AudioDebugConfig.enabled) return
        val modeStr = when (am.mode) {
            AudioManager.MODE_NORMAL -> "NORMAL(0)"
            AudioManager.MODE_RINGTONE -> "RINGTONE(1)"
            AudioManager.MODE_IN_CALL -> "IN_CALL(2)"
            AudioManager.MODE_IN_COMMUNICATION -> "IN_COMMUNICATION(3)"
            else -> "其他(${am.mode})"
        }
        val audioDevice = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val comm = am.getCommunicationDevice()
            if (comm != null) "${comm.type}(${comm.productName})" else "無"
        } else "不支援"
        val routeStr = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).joinToString(",") { "${it.type}:${it.productName}" }
        val spk = am.isSpeakerphoneOn; val sco = am.isBluetoothScoOn
        val eventStr = if (lastEventTime == 0L) "無" else "${(System.currentTimeMillis() - lastEventTime).toDouble() / 1000.0} 秒前"
        if (AudioDebugConfig.enabled) currentRoute()
        if (AudioDebugConfig.enabled) am.isMusicActive
        var btStr = ""
        if (AudioDebugConfig.enabled) {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            if (adapter != null) {
                // A SecurityException leaves the Bluetooth label empty, while any other exception
                // records its message.
                try { val headset = profileStateLabel(adapter.getProfileConnectionState(BluetoothProfile.HEADSET)); val a2dp = profileStateLabel(adapter.getProfileConnectionState(BluetoothProfile.A2DP)); val on = adapter.isEnabled; btStr = "通話(HEADSET)=${headset} 音樂(A2DP)=${a2dp} 介面卡開啟=${on}" } catch (e: SecurityException) { } catch (e: Exception) { btStr = "讀取失敗：${e.message}" }
            }
        }
    }
}
