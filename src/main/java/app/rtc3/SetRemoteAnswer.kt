/*
 * Posts the offer for one publish attempt and acts on the result. A success applies the answer as
 * the held connection's remote description. A failure is logged, reported on the main thread and
 * may end publishing. isActiveSession is checked before posting and again after the reply, so an
 * attempt superseded in the meantime stops without touching the connection.
 */
package app.rtc3

import app.call.webrtc.WhipSession
import app.rtc3.WhipHelper.logInfo
import app.rtc3.WhipHelper.logInfoWithThrowable
import app.rtc3.WhipHelper.logWarnWithThrowable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.webrtc.SessionDescription

internal class SetRemoteAnswer(
    private val owner: WhipClient,
    private val attemptId: Long,
    private val mediaConfig: HttpRoute,
    private val offerDescription: SessionDescription,
    private val epoch: Long,
    private val isRebuild: Boolean,
    private val pcHolder: PeerConnectionHolder
): suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (!owner.isActiveSession(attemptId)) return
        when (val result = owner.postSdpOffer(mediaConfig, offerDescription, attemptId, epoch, isRebuild)) {
            is NegotiationSuccess -> {
                if (!owner.isActiveSession(attemptId)) return

                val answer = SessionDescription(SessionDescription.Type.ANSWER, result.answerSdp)
                // The connection is used only while the holder is acquired and not disposed.
                // Release sits in finally, so it runs even if setRemoteDescription throws; either
                // refusal yields false.
                val applied = if (pcHolder.acquire()) {
                    try {
                        if (!pcHolder.disposed) {
                            pcHolder.connection.setRemoteDescription(
                                WhipSession(
                                    owner, attemptId, epoch, mediaConfig, isRebuild
                                ), answer
                            )
                            true
                        } else false
                    } finally { pcHolder.release() }
                } else false
                if (!applied) { logInfo("WhipClient", "PC holder closed before setRemoteDescription") }
            }
            is TransientFailure -> {
                val stage = if (isRebuild) "pc_rebuild" else "initial_publish"
                logInfoWithThrowable("WhipClient", "Transient WHIP negotiation failure: ${result.detail}", result.cause)
                withContext(Dispatchers.Main) { ErrorReportAction(owner, attemptId, epoch, isRebuild, result, stage, null).invokeSuspend(Unit) }
                // A transient failure while rebuilding leaves publishing on; only an initial
                // publish for the still-active attempt is stopped.
                if (!isRebuild && owner.isActiveSession(attemptId)) { owner.publishing = false; owner.unregisterNetworkListener() }
            }
            is FatalFailure -> {
                val stage = if (isRebuild) "pc_rebuild" else "initial_publish"
                logWarnWithThrowable("WhipClient", "Fatal WHIP negotiation failure: ${result.detail}", result.cause)
                withContext(Dispatchers.Main) { ErrorReportJob(owner, attemptId, epoch, result, stage, null).invokeSuspend(Unit) }
                // A fatal failure stops publishing in both stages, provided the attempt is still
                // active.
                if (owner.isActiveSession(attemptId)) { owner.publishing = false; owner.unregisterNetworkListener() }
            }
        }
    }
}
