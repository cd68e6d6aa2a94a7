/*
 * Builds a new backend object on every call, choosing by id. Id 0 gives an AudioSession wrapped in
 * SessionCloser, and any other id gives a ScreenController wrapped in SessionHolder. Both use the
 * application context and the engine's mediaResources from the given RtcSession.
 */
package app.rtc3

import android.content.Context
import android.os.Handler
import android.os.Looper
import unnamed.AudioConfig
import app.audio2.AudioSession
import app.core.SessionOptions
import app.media3.ReceiverDispatcher
import capture.ScreenController

class BackendFactory(
    val tokenConfig: Context,
    val tokenFactory: RtcSession,
    val id: Int,
) : () -> Any {
    /**
     * Nothing is cached, so two calls return two separate backend objects.
     */
    override operator fun invoke(): Any {
        when (id) {
            0 -> {
                return SessionCloser(
                    AudioSession(
                        tokenConfig.applicationContext,
                        tokenFactory.engine.mediaResources,
                        AudioConfig(true),
                        VideoSource2(tokenFactory, 2),
                        VideoSource2(tokenFactory, 3),
                        SessionOptions(),
                    ),
                )
            }
            else -> {
                // The controller gets a Handler on the main looper and a callable reference bound
                // to this particular engine's addVideoSourceListener, so it registers its
                // listeners on that engine.
                return SessionHolder(ScreenController(
                    tokenConfig.applicationContext,
                    tokenFactory.engine.mediaResources,
                    Handler(Looper.getMainLooper()),
                    ReceiverDispatcher(0, tokenFactory.engine, session.RtcSession::class.java, "screenShareBackend", "screenShareBackend()Lcapture/SnapshotSource;", 0, 3),
                    tokenFactory.engine::addVideoSourceListener,
                ))
            }
        }
    }
}
