/*
 * After a remote offer is set, queues the local answer on the call's executor, but only if this
 * peer session is still the call's current one. The base class handles onSetSuccess first.
 */
package app.rtc4;

import org.json.JSONException;

import app.rtc3.WhipHelper;

public final class SetRemoteOfferObserver extends SdpObserverBase {
    public final RtcCallCore call;
    public final PeerConnectionSession peer;
    public final String peerId;

    public SetRemoteOfferObserver(String str, PeerConnectionSession peerConnectionSession, RtcCallCore rtcCallCore) {
        // The label passed to the base is fixed, and str is kept only as the peer id.
        super("setRemoteOffer", peerConnectionSession, rtcCallCore);
        this.call = rtcCallCore;
        this.peer = peerConnectionSession;
        this.peerId = str;
    }

    @Override // app.rtc4.SdpObserverBase, org.webrtc.SdpObserver
    public final void onSetSuccess() {
        super.onSetSuccess();
        RtcCallCore rtcCallCore = this.call;
        PeerConnectionSession peerConnectionSession = this.peer;
        String peerId = this.peerId;
        if (rtcCallCore.isCurrentPeer(peerConnectionSession)) {
            // OfferAnswerTask kind 1 creates the answer, and it is queued on the call's executor
            // instead of running inline in this callback.
            rtcCallCore.executor.execute(new OfferAnswerTask(1, peerConnectionSession, rtcCallCore));
            return;
        }
        // A replaced peer gets no answer, and only this log line records the skip.
        WhipHelper.logInfo("RtcCallCore", "setRemoteDescription(offer) onSetSuccess for stale peer=" + peerId + "; skip createAnswer");
    }
}
