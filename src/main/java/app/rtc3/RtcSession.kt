package app.rtc3

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.audio2.AudioSession
import app.bridge2.DelegatingAdapter
import app.core.SessionOptions
import app.rtc4.CallMode
import app.rtc4.RtcSessionCoreConfig
import app.rtc5.ErrorReporter
import java.util.concurrent.CopyOnWriteArraySet
import render.RtcTarget
import streaming.SubscriptionRegistry
import unnamed.AudioConfig

/**
 * The UU call session ("UURTCSession"): the state machine (DISCONNECTED -> STARTING -> ...
 * -> RELEASED, guarded by [lock] and [generation]), the remote view bindings and the external
 * video listeners, in front of the call [engine] that does the media work.
 */
class RtcSession(context: Context, val config: SessionConfig2) {

    val appContext: Context = context.applicationContext ?: context

    /**
     * The call engine. The signaling scheme and path are left blank, so the engine uses its
     * defaults when it resolves the signaling address.
     */
    val engine = session.RtcSession(
        RtcSessionCoreConfig(appContext, config.vhost, CallMode.ONE_TO_ONE, null, "", "")
    )

    init {
        // The engine's events come back to this session, which hands them to [listener].
        engine.listener = DelegatingAdapter(this)
    }

    /** Receives the session errors; read under [lock] and called outside it. */
    @Volatile
    @JvmField
    var listener: ErrorReporter? = null

    /** Guards [state], [generation] and [externalVideoListeners]. */
    @JvmField
    val lock = Any()

    /** [lock] as app.rtc5.RtcSession and the listener registration name it. */
    val stateLock: Any get() = lock

    @Volatile
    @JvmField
    var state = ConnectionState2.DISCONNECTED

    /** Raised on every start and on release, so tasks queued for an older run can tell. */
    @JvmField
    var generation = 0L

    val mainHandler = Handler(Looper.getMainLooper())

    val externalVideoListeners = LinkedHashSet<ExternalVideoListener>()

    /** Declares the engine's external video source; released with the session. */
    val mediaController = MediaController(this)

    /** Receive the audio session's state changes and events. */
    val stateListeners = CopyOnWriteArraySet<(Any?) -> Unit>()
    val eventListeners = CopyOnWriteArraySet<(Any?) -> Unit>()

    /** The audio session on the engine's media resources, built on first use and closed on release. */
    val stateHolder = lazy { BackendFactory(appContext, this, 0).invoke() as SessionCloser }

    /**
     * The screen-capture controller (BackendFactory id 1), built on first use; the release and
     * end tasks tear it down only when it was built.
     */
    val sourceHolder = lazy { BackendFactory(appContext, this, 1).invoke() as SessionHolder }

    /** The live subscriptions handed out by the session; release marks each inactive and drops them. */
    val activeTokens = SubscriptionRegistry()

    /** The request the session is waiting on, if any; dropped on release. */
    var pendingRequest: Any? = null

    /** The view each remote user should be drawn to, kept across reconnects. */
    val remoteViews = LinkedHashMap<String, UserSession>()

    /** The render target made for each remote user's view. */
    val remoteSinks = LinkedHashMap<String, RtcTarget>()

    /** Renderers bound by the caller itself; a view for such a user is only recorded. */
    val boundRenderers = LinkedHashMap<String, RtcTarget>()

    /** Runs [task] now when called on the main thread, otherwise posts it there. */
    fun runOnMainThread(task: () -> Any?) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task()
        } else {
            mainHandler.post { task() }
        }
    }

    /** The engine reported the join: STARTING becomes ACTIVE; any other state stays. */
    fun onJoined() {
        synchronized(lock) {
            if (state == ConnectionState2.STARTING) state = ConnectionState2.ACTIVE
        }
    }

    fun checkNotReleased() {
        check(state != ConnectionState2.RELEASED) { "UURTCSession is released" }
    }

    /** [checkNotReleased] under the names its callers use (connect, audio, restart, camera and held tasks). */
    fun ensureNotReleased() = checkNotReleased()

    fun ensureActive() = checkNotReleased()

    fun checkOpen() = checkNotReleased()

    fun ensureStarted() = checkNotReleased()

    /**
     * Hands the external video state to every listener; null means the engine's current video
     * source status. Listeners are copied under [lock] and called outside it.
     */
    fun notifyExternalVideoState(state: Any?) {
        val current = state ?: engine.videoSourceController.buildStatus()
        val targets = synchronized(lock) { externalVideoListeners.toList() }
        for (target in targets) {
            target.onStateChanged(current)
        }
    }

    /**
     * Drops the render target of [userId]: the engine forgets the user's renderer and the target
     * is released. With [forgetView] the recorded view goes too; otherwise it stays for a later
     * rebind.
     */
    fun releaseRenderer(userId: String, forgetView: Boolean) {
        if (forgetView) {
            remoteViews.remove(userId)
        }
        val sink = remoteSinks.remove(userId) ?: return
        engine.removeRemoteUser(userId)
        sink.release()
    }

    fun detachRenderer(userId: String) {
        releaseRenderer(userId, true)
    }

    companion object {
        /**
         * Posts [callback] to the main thread for the session's delegate. It runs only if, by
         * then, the session is still in the generation it was posted in and is STARTING or
         * ACTIVE; the delegate is read under [lock] and called outside it.
         */
        @JvmStatic
        fun dispatchEvent(session: RtcSession, callback: (RtcSessionListener) -> Unit) = postWithGeneration(session, callback)

        @JvmStatic
        fun postWithGeneration(session: RtcSession, callback: (RtcSessionListener) -> Unit) {
            val posted = synchronized(session.lock) { session.generation }
            session.mainHandler.post {
                val delegate = synchronized(session.lock) {
                    if (session.generation != posted ||
                        (session.state != ConnectionState2.STARTING && session.state != ConnectionState2.ACTIVE)
                    ) {
                        null
                    } else {
                        session.listener
                    }
                }
                if (delegate != null) {
                    // A throwing delegate is logged, so it cannot break the main thread.
                    runCatching { callback(delegate) }.exceptionOrNull()?.let {
                        WhipHelper.logError("UURTCSession", "RTC delegate callback failed: " + it.message, it)
                    }
                }
            }
        }
    }

    /** Releases every render target, keeping the views so a new start binds them again. */
    fun releaseResources() {
        for (userId in remoteSinks.keys.toList()) {
            releaseRenderer(userId, false)
        }
    }
}
