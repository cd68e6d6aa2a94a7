package app.rtc3

import android.content.Context
import app.capture.Clock
import app.codec.VideoEncoder

class BackendFactory(
    val tokenConfig: Context,
    val tokenFactory: RtcSession,
    val id: Int,
) : () -> Any {
    /**
     * An id of 0 builds the VideoEncoder chain; every other id builds the Clock path. Each call
     * creates new instances, and callers must cast the result.
     */
    override operator fun invoke(): Any {
        when (id) {
            0 -> {
                return DecoderChainCoroutine(
                    VideoEncoder(
                        tokenConfig.applicationContext,
                        tokenFactory.engine.streamer,
                        NetworkThread(19),
                        VideoSource2(tokenFactory, 2),
                        VideoSource2(tokenFactory, 3),
                        AudioSource(tokenFactory, 1),
                    ),
                )
            }
            else -> {
                // These bound references hold the current engine but read its members only when
                // invoked.
                return DecoderThreadMain(Clock(
                    tokenConfig.applicationContext,
                    tokenFactory.engine.streamer,
                    NetworkThread(19),
                    tokenFactory.engine::screenShareBackend,
                    tokenFactory.engine::observeVideoSourceChanges,
                ))
            }
        }
    }
}
