/*
 * SdpObserver for setting a WHIP session's local description. On success, if the session is still
 * active, it launches SetRemoteAnswer on the IO dispatcher in the client's scope, passing the
 * session, route, description, attempt, video flag and peer connection holder it was built with. A
 * failed create is only logged. A failed set is reported to the client tagged
 * SET_LOCAL_DESCRIPTION.
 */
package app.rtc3;

import kotlinx.coroutines.CoroutineScope;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Observes setting the local description of a WHIP session and then continues
 * with the remote answer on a background dispatcher.
 */
public final class WhipSdpObserver implements org.webrtc.SdpObserver {
    public final WhipClient this$0;
    public final long $sessionId;
    public final HttpRoute $state;
    public final SessionDescription $description;
    public final long $attemptId;
    public final boolean $sendVideo;
    public final PeerConnectionHolder $myCall;

    public WhipSdpObserver(WhipClient request, long j, HttpRoute state, org.webrtc.SessionDescription description, long j2, boolean z, PeerConnectionHolder myCall) {
        this.this$0 = request;
        this.$sessionId = j;
        this.$state = state;
        this.$description = description;
        this.$attemptId = j2;
        this.$sendVideo = z;
        this.$myCall = myCall;
    }

    @Override
    public void onCreateSuccess(org.webrtc.SessionDescription sessionDescription) {
    }

    @Override
    public void onSetSuccess() {
        if (!this.this$0.isActiveSession(this.$sessionId)) {
            return;
        }
        WhipHelper.logVerbose("WhipClient", "Set local description success");
        CoroutineScope scopeType = this.this$0.scope;
        // Launching on the IO dispatcher moves the remote-answer work off the WebRTC callback
        // thread. The returned Job is not kept here.
        kotlinx.coroutines.BuildersKt.launch(scopeType, kotlinx.coroutines.Dispatchers.getIO(), kotlinx.coroutines.CoroutineStart.DEFAULT, new SetRemoteAnswer(this$0, this.$sessionId, this.$state, this.$description, this.$attemptId, this.$sendVideo, this.$myCall));
    }

    @Override
    public void onCreateFailure(String str) {
        if (!this.this$0.isActiveSession(this.$sessionId)) {
            return;
        }
        // A create failure is logged as a warning only for an active session; nothing else
        // happens.
        WhipHelper.logWarn("WhipClient", "Set local create fail: " + str);
    }

    @Override
    public void onSetFailure(String str) {
        WhipClient whipClient = this.this$0;
        long j = this.$sessionId;
        long j2 = this.$attemptId;
        // Unlike the other callbacks, a set failure is passed to reportSdpFailure without first
        // checking isActiveSession here.
        whipClient.reportSdpFailure(j, j2, this.$sendVideo, "SET_LOCAL_DESCRIPTION", str);
    }
}
