/*
 * Shares one audio focus session among several listeners, telling each whether playback is
 * blocked. The first acquire opens a policy session and either requests focus through an
 * SDK-managed request or marks the state app-managed; later acquires just receive the current
 * state. generation is bumped on every request and release so that stale results are dropped. A
 * denied focus registers a foreground retry. release clears all listeners, and a permanent release
 * turns every later acquire into a no-op.
 */
package app.audio2

import app.media3.ReceiverDispatcher
import app.rtc3.AudioFocusState

class AudioFocusController2 {
    // policy, listeners, state and closed are read by the foreground retry (ReceiverDispatcher case 7).
    val policy = AudioManagementState.instance
    @JvmField val listeners = LinkedHashMap<Long, (Boolean) -> Unit>()
    private var requestCounter = 0L
    var generation = 0L
    var state = AudioFocusState.INACTIVE
    var focusRequest: AudioFocusController? = null
    private var focusHandle: ModeLease? = null
    private var foregroundListener: AutoCloseable? = null
    var closed = false

    @Synchronized
    fun acquire(requestFactory: () -> AudioFocusController?, listener: (Boolean) -> Unit): AutoCloseable {
        // Every new listener is first told it is blocked.
        listener(true)
        if (closed) return NoOpCloseable()
        val id = ++requestCounter
        listeners[id] = listener
        if (listeners.size == 1) {
            try {
                focusHandle = policy.openSession()
                if (policy.isSdkManaged) {
                    focusRequest = requestFactory()
                    requestFocus()
                } else {
                    generation += 1L
                    state = AudioFocusState.APP_MANAGED
                    notifyListeners()
                }
            } catch (t: Throwable) {
                // On failure, every registered listener is told it is blocked and then cleared
                // before the error is rethrown.
                release(false); throw t
            }
        } else listener(!isGranted())
        return AudioSubscription(this, id)
    }

    private fun isGranted(): Boolean = state == AudioFocusState.GAINED ||
            state == AudioFocusState.APP_MANAGED || state == AudioFocusState.MIX_WITH_OTHERS

    fun notifyListeners() {
        val blocked = !isGranted()
        for (listener in listeners.values) listener(blocked)
    }

    @Synchronized
    fun requestFocus(): Boolean {
        // Returns false when closed, without listeners, app-managed or mixing; GAINED returns true
        // without a new request.
        if (closed || listeners.isEmpty() || !policy.isSdkManaged) return false
        when (state) {
            AudioFocusState.GAINED -> return true
            AudioFocusState.MIX_WITH_OTHERS -> return false
            else -> {}
        }

        // For example, generation 3 gives this request 4. If a callback or nested release moves
        // generation past 4 during the call, the result is not applied.
        val requestGeneration = ++generation
        runCatching {
            val request = focusRequest
            if (request != null) {
                // A pending canceller from an earlier request is cleared before it runs, so it
                // runs at most once.
                val cancel = request.focusCanceller
                if (cancel != null) {
                    request.focusCanceller = null
                    cancel()
                }
            }
        }
        state = AudioFocusState.REQUESTING
        notifyListeners()
        val result: Boolean = runCatching {
            focusRequest?.requestFocus(
                FocusChangeCallback(this, requestGeneration, 0)
            ) == true
        }.getOrDefault(false)
        if (generation == requestGeneration && state == AudioFocusState.REQUESTING) {
            state = if (result) AudioFocusState.GAINED else AudioFocusState.DENIED
            notifyListeners()
            if (!result) observeForeground()
        }
        return state == AudioFocusState.GAINED
    }

    // Retries the focus request once the app comes back to the foreground.
    private fun onForeground() {
        requestFocus()
    }

    // Also run by FocusChangeCallback after a permanent loss, so focus is asked for again on return.
    fun observeForeground() {
        // At most one foreground listener exists. A failed registration leaves it null, so a later
        // call can try again.
        if (foregroundListener != null || closed) return
        foregroundListener = runCatching<AutoCloseable> {
            val callback = ReceiverDispatcher(0, this, AudioFocusController2::class.java, "onForeground", "onForeground()V", 0, 7)
            SessionRegistry.registrations.add(callback)
            ScopedRegistration(callback)
        }.getOrNull()
    }

    @Synchronized
    fun release(permanent: Boolean) {
        runCatching { foregroundListener?.close() }; foregroundListener = null
        // Once closed by a permanent release it stays closed. Listeners are notified while the
        // state is not granted, and only then cleared.
        ++generation; closed = closed || permanent
        state = if (closed) AudioFocusState.CLOSED else AudioFocusState.INACTIVE
        notifyListeners(); listeners.clear()
        runCatching {
            val request = focusRequest
            if (request != null) {
                val cancel = request.focusCanceller
                if (cancel != null) {
                    request.focusCanceller = null
                    cancel()
                }
            }
        }
        focusRequest = null; focusHandle?.close(); focusHandle = null
    }
}
