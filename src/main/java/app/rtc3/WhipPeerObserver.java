/*
 * Peer connection observer bound to one WhipClient session and attempt. ICE and peer connection
 * state callbacks return early unless that session is still active; otherwise they store the new
 * state on the client and branch on the case numbers from PeerStateMaps. A connected state clears
 * pending jobs, resets counters, may emit Publishing and starts health monitoring. A failed state
 * may schedule a retry, and a disconnected state may emit Reconnecting and launch a preview job.
 * The remaining callbacks only log or do nothing.
 */
package app.rtc3;

import kotlin.Pair;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

/**
 * WhipClient: follows ICE and peer connection state of a session and starts
 * publishing, retry or reconnect accordingly.
 */
public final class WhipPeerObserver implements PeerConnection.Observer {
    public final WhipClient this$0;
    public final long $sessionId;
    public final long $attemptId;

    public WhipPeerObserver(WhipClient client, long j, long j2) {
        this.this$0 = client;
        this.$sessionId = j;
        this.$attemptId = j2;
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        WhipHelper.logVerbose("WhipClient", "Signaling: " + signalingState);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        // Callbacks for a session the client no longer treats as active return before anything is
        // logged or stored.
        if (!this.this$0.isActiveSession(this.$sessionId)) {
            return;
        }
        StringBuilder reconnectReason = new StringBuilder();
        reconnectReason.append("ICE State: ");
        reconnectReason.append(iceConnectionState);
        WhipHelper.logVerbose("WhipClient", reconnectReason.toString());
        // The raw state is stored before branching, so the client holds the latest state even for
        // states that trigger no action.
        this.this$0.iceState = iceConnectionState;
        // A null state maps to -1 and an unlisted state maps to 0, and neither matches any branch
        // below.
        int i = iceConnectionState == null ? -1 : PeerStateMaps.iceConnectionStateCases[iceConnectionState.ordinal()];
        // ICE connected/completed -> ConnectionState.Publishing; ICE disconnected -> Reconnecting.
        if (i == 1 || i == 2) {
            // The timeout, preview and capture jobs are cancelled before the counters reset.
            // Publishing is emitted only while the client is publishing.
            this.this$0.cancelTimeoutJob();
            this.this$0.cancelPreviewJob();
            this.this$0.cancelCaptureJob();
            this.this$0.resetSessionCounters(true);
            this.this$0.resetFrameCounters(false);
            if (this.this$0.publishing) {
                this.this$0.emitStateForSession(this.$sessionId, this.$attemptId, ConnectionState.Publishing, null, kotlin.collections.MapsKt.mapOf(new Pair("protocol", "whip")));
            }
            // The health monitor, the black frame job and the sender parameter update run on every
            // connect, even when publishing is false.
            WhipClient.startHealthMonitor(this.this$0, this.$sessionId, this.$attemptId);
            WhipClient.ensureBlackFrameJob(this.this$0, this.$sessionId);
            this.this$0.updateSenderParams("ice_connected");
            return;
        }
        // On failure only the timeout and preview jobs are cancelled, not capture. A retry is
        // scheduled only when the client is not stopped and is still publishing.
        if (i == 3) {
            this.this$0.cancelTimeoutJob();
            this.this$0.cancelPreviewJob();
            if (!this.this$0.stopped && this.this$0.publishing) {
                WhipClient.scheduleRetryJob(this.this$0, this.$attemptId);
                return;
            }
            return;
        }
        if (i != 4) {
            return;
        }
        this.this$0.cancelTimeoutJob();
        if (this.this$0.publishing) {
            WhipClient.recordStartTime(this.this$0);
            WhipClient whipClient = this.this$0;
            whipClient.emitStateForSession(this.$sessionId, this.$attemptId, ConnectionState.Reconnecting, "ice disconnected", whipClient.buildEventExtras(whipClient.scheduleCount, "ice_disconnected"));
        }
        // The retry timer is cancelled on every disconnect, whether or not the client is
        // publishing. After that, a preview job is launched only for a publishing client that is
        // not stopped.
        this.this$0.cancelRetryTimer();
        if (!this.this$0.stopped && this.this$0.publishing) {
            WhipClient.launchPreviewJob(this.this$0, this.$attemptId);
        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean z) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        // The log level check always holds, so candidates are not logged.
        if (Math.min(5, 5) > 1) {
            Object logState = LogSettings.state;
            LogChannel logThread = LogChannel.MAIN;
            return;
        }
        kotlin.text.Regex candidatePattern = IceSdpUtils.candidatePattern;
        WhipHelper.logVerbose("WhipClient", IceSdpUtils.describeCandidate(iceCandidate));
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidateArr) {
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
    }

    @Override
    public void onRenegotiationNeeded() {
        WhipHelper.logVerbose("WhipClient", "Renegotiation needed");
    }

    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState connectionState) {
        if (!this.this$0.isActiveSession(this.$sessionId)) {
            return;
        }
        StringBuilder pcStateMsg = new StringBuilder();
        pcStateMsg.append("PC State: ");
        pcStateMsg.append(connectionState);
        WhipHelper.logVerbose("WhipClient", pcStateMsg.toString());
        // Same pattern as the ICE callback: the peer connection state is stored first, then
        // mapped, with -1 for null.
        this.this$0.pcState = connectionState;
        int pcStateIdx = connectionState == null ? -1 : PeerStateMaps.peerConnectionStateCases[connectionState.ordinal()];
        if (pcStateIdx == 1) {
            this.this$0.cancelTimeoutJob();
            this.this$0.cancelPreviewJob();
            this.this$0.cancelCaptureJob();
            this.this$0.resetSessionCounters(true);
            this.this$0.resetFrameCounters(false);
            if (this.this$0.publishing) {
                this.this$0.emitStateForSession(this.$sessionId, this.$attemptId, ConnectionState.Publishing, null, kotlin.collections.MapsKt.mapOf(new Pair("protocol", "whip")));
            }
            WhipClient.startHealthMonitor(this.this$0, this.$sessionId, this.$attemptId);
            WhipClient.ensureBlackFrameJob(this.this$0, this.$sessionId);
            this.this$0.updateSenderParams("pc_connected");
            // Unlike the ICE connected path, this path also applies the audio bitrate, tagged
            // pc_connected.
            this.this$0.applyAudioBitrate("pc_connected");
            return;
        }
        if (pcStateIdx == 2) {
            this.this$0.cancelTimeoutJob();
            this.this$0.cancelPreviewJob();
            if (!this.this$0.stopped && this.this$0.publishing) {
                WhipClient.scheduleRetryJob(this.this$0, this.$attemptId);
                return;
            }
            return;
        }
        if (pcStateIdx != 3) {
            return;
        }
        this.this$0.cancelTimeoutJob();
        if (this.this$0.publishing) {
            WhipClient.recordStartTime(this.this$0);
            WhipClient whipClient = this.this$0;
            // A peer connection disconnect reports the same "ice disconnected" reason and
            // ice_disconnected extras as the ICE path.
            whipClient.emitStateForSession(this.$sessionId, this.$attemptId, ConnectionState.Reconnecting, "ice disconnected", whipClient.buildEventExtras(whipClient.scheduleCount, "ice_disconnected"));
        }
        this.this$0.cancelRetryTimer();
        if (!this.this$0.stopped && this.this$0.publishing) {
            WhipClient.launchPreviewJob(this.this$0, this.$attemptId);
        }
    }
}
