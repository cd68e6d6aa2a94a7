/*
 * Receives WebRTC's result for setting the local description during WHEP negotiation and carries
 * everything needed to continue: session id, client, routes, SDP, config, flags, peer connection
 * holder and start time. Every set callback first checks that the session id is still current and
 * drops stale results. On success it cancels the client's previous negotiation job and launches a
 * WhepPostCoroutine on the IO dispatcher with the stored values. On either failure it logs and
 * passes the error text, with a prefix naming the stage, to the decoder error handler.
 */
package app.rtc3;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * 本地 Description 设置回调
 */
public final class SetLocalDescriptionObserver implements SdpObserver
{
    public final long sessionId;
    public final WhepClient session;
    public final HttpRoute offer;
    public final SessionDescription sdp;
    public final WhepConfig config;
    public final boolean isRestart;
    public final boolean isTcp;
    public final HttpRoute attempts;
    public final PeerConnectionHolder retries;
    public final long startTime;

    public SetLocalDescriptionObserver(long sessionId, WhepClient session, HttpRoute offer, SessionDescription sdp,
        WhepConfig config, boolean isRestart, boolean isTcp, HttpRoute attempts,
        PeerConnectionHolder retries, long startTime)
    {
        this.sessionId = sessionId;
        this.session = session;
        this.offer = offer;
        this.sdp = sdp;
        this.config = config;
        this.isRestart = isRestart;
        this.isTcp = isTcp;
        this.attempts = attempts;
        this.retries = retries;
        this.startTime = startTime;
    }
    /**
     * The body is empty; this observer reacts only to set results and failures.
     */
    @Override
    public void onCreateSuccess(SessionDescription sessionDescription)
    {
    }

    @Override
    public void onSetSuccess()
    {
        // 本地描述已应用。
        WhepClient whepClient = this.session;

        // 检查会话是否仍然有效
        if (!WhepPlayJob.isSessionCurrent(whepClient, sessionId))
        {
            WhipHelper.logInfo("WhepClient",
                "Session " + sessionId + " expired, ignoring setLocalDescription callback");
            return;
        }

        WhipHelper.logVerbose("WhepClient", "Set local description success [session=" + sessionId + "]");

        // WebRTC 回调来自其内部线程；取消旧任务后在新的协程中继续处理。
        kotlinx.coroutines.Job coroutineJob = whepClient.negotiationJob;
        // Only one negotiation job handle is kept per client, so the older job is cancelled before
        // the field is overwritten and its handle lost.
        if (coroutineJob != null)
        {
            coroutineJob.cancel(null);
        }

        WhepClient whepClient2 = this.session;
        // Launched in the client's scope, so cancelling that scope also cancels this job.
        whepClient2.negotiationJob = kotlinx.coroutines.BuildersKt.launch(
            whepClient2.scope,
            kotlinx.coroutines.Dispatchers.getIO(),
            kotlinx.coroutines.CoroutineStart.DEFAULT,
            new WhepPostCoroutine(this.sessionId, this.session, this.offer,
                this.sdp, this.config,
                this.isRestart, this.isTcp,
                this.attempts, this.retries,
                this.startTime)
        );
    }


    @Override
    public void onCreateFailure(String error)
    {
        // A stale session returns silently here, unlike onSetSuccess, which logs the expiry.
        if (!WhepPlayJob.isSessionCurrent(this.session, this.sessionId))
        {
            return;
        }
        WhipHelper.logWarn("WhepClient", "Set local description create failure: " + error);
        WhepClient whepClient = this.session;
        WhepConfig whepConfig = this.config;
        // The prefix SetLocalDescription-Create or SetLocalDescription-Set records which callback
        // failed in the error passed on.
        WhepClient.handleDecoderError(whepClient, whepConfig, "SetLocalDescription-Create: " + error);
    }

    @Override
    public void onSetFailure(String error)
    {
        if (!WhepPlayJob.isSessionCurrent(this.session, this.sessionId))
        {
            return;
        }
        WhipHelper.logWarn("WhepClient", "Set local description failure: " + error);
        WhepClient whepClient = this.session;
        WhepConfig whepConfig = this.config;
        WhepClient.handleDecoderError(whepClient, whepConfig, "SetLocalDescription-Set: " + error);
    }

}
