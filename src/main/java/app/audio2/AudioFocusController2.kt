package app.audio2

import app.rtc3.RouteState

class AudioFocusController2 {
    private val policy = AudioManagementState.instance
    private val dispatcher = SessionRegistry
    private val listeners = LinkedHashMap<Long, (Boolean) -> Unit>()
    private var requestCounter = 0L
    private var generation = 0L
    private var state = RouteState.INACTIVE
    private var focusRequest: AudioFocusController? = null
    private var focusHandle: ModeLease? = null
    private var foregroundListener: AutoCloseable? = null
    private var closed = false

    @Synchronized
    fun acquire(requestFactory: () -> AudioFocusController?, listener: (Boolean) -> Unit): AutoCloseable {
        // Every new listener first hears "blocked", even when the controller is closed.
        listener(true)
        if (closed) return NoOpHandle()
        val id = ++requestCounter
        listeners[id] = listener
        // Only the first listener opens the session and starts focus; later listeners just get the
        // current state.
        if (listeners.size == 1) {
            try {
                focusHandle = policy.openSession()
                if (policy.isSdkManaged) {
                    focusRequest = requestFactory()
                    requestFocus()
                } else {
                    generation += 1L
                    state = RouteState.APP_MANAGED
                    notifyListeners()
                }
            } catch (t: Throwable) {
                // A failed start resets to INACTIVE without closing permanently, then rethrows.
                release(false); throw t
            }
        } else listener(!isGranted())
        return AudioSubscription(this, id)
    }

    private fun isGranted(): Boolean = state == RouteState.GAINED ||
            state == RouteState.APP_MANAGED || state == RouteState.MIX_WITH_OTHERS

    private fun notifyListeners() {
        val blocked = !isGranted()
        for (listener in listeners.values) listener(blocked)
    }

    @Synchronized
    fun requestFocus(): Boolean {
        if (closed || listeners.isEmpty() || !policy.isSdkManaged) return false
        when (state) {
            RouteState.GAINED -> return true
            RouteState.MIX_WITH_OTHERS -> return false
            else -> {}
        }

        // Bumping the generation makes any result from an earlier request or a release in between
        // stale; see the check after the request.
        val requestGeneration = ++generation
        // The cancel action is cleared before it runs, so it runs at most once; its failures are
        // ignored.
        runCatching {
            val request = focusRequest
            if (request != null) {
                val cancel = request.cancelAction
                if (cancel != null) {
                    request.cancelAction = null
                    cancel()
                }
            }
        }
        state = RouteState.REQUESTING
        notifyListeners()
        val result: Boolean = runCatching {
            focusRequest?.requestFocus(
                FocusChangeCallback(this, requestGeneration, 0)
            ) == true
        }.getOrDefault(false)
        if (generation == requestGeneration && state == RouteState.REQUESTING) {
            state = if (result) RouteState.GAINED else RouteState.DENIED
            notifyListeners()
            // On denial, a foreground observer is registered so focus is retried later; it is
            // registered only once.
            if (!result) observeForeground()
        }
        return state == RouteState.GAINED
    }

    // Retries the focus request once the app comes back to the foreground.
    private fun onForeground() {
        requestFocus()
    }

    private fun observeForeground() {
        if (foregroundListener != null || closed) return
        foregroundListener = runCatching<AutoCloseable> {
            val callback = this::onForeground
            dispatcher.activeSessions.add(callback)
            ScopedRegistration(callback)
        }.getOrNull()
    }

    @Synchronized
    fun release(permanent: Boolean) {
        foregroundListener?.closeQuietly(); foregroundListener = null
        // Closed is sticky: after a permanent release, a later release(false) still ends in
        // CLOSED.
        ++generation; closed = closed || permanent
        state = if (closed) RouteState.CLOSED else RouteState.INACTIVE
        // Listeners get the final blocked state before they are dropped.
        notifyListeners(); listeners.clear()
        runCatching {
            val request = focusRequest
            if (request != null) {
                val cancel = request.cancelAction
                if (cancel != null) {
                    request.cancelAction = null
                    cancel()
                }
            }
        }
        focusRequest = null; focusHandle?.close(); focusHandle = null
    }
}
