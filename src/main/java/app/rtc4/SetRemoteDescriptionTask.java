/*
 * Applies a remote SDP to one peer's connection under the holder guard: acquire, check that the
 * holder is not disposed, set, and release in finally. An answer gets a SetRemoteAnswerObserver
 * labelled setRemoteAnswer. An offer gets a SetRemoteOfferObserver, which goes on to create the
 * local answer when the set succeeds for the current peer. If the holder cannot be used, an info
 * line is logged and nothing is set.
 */
package app.rtc4;

import org.webrtc.SessionDescription;

import app.rtc3.PeerConnectionHolder;
import app.rtc3.WhipHelper;

/** Applies a remote answer (kind 0) or a remote offer (any other kind) to the peer's connection. */
public final class SetRemoteDescriptionTask implements Runnable {
    public final int kind;
    public final PeerConnectionSession peer;
    /**
     * Names the peer in the drop log and, for offers, is handed to the observer.
     */
    public final String peerId;
    public final SessionDescription description;
    public final RtcCallCore observer;

    public SetRemoteDescriptionTask(PeerConnectionSession peerConnectionSession, String peerId, SessionDescription sessionDescription, RtcCallCore rtcCallCore, int kind) {
        this.kind = kind;
        this.peer = peerConnectionSession;
        this.peerId = peerId;
        this.description = sessionDescription;
        this.observer = rtcCallCore;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                final PeerConnectionSession peer = this.peer;
                final String peerId = this.peerId;
                final SessionDescription sessionDescription = this.description;
                final RtcCallCore rtcCallCore = this.observer;
                PeerConnectionHolder peerConnectionHolder = peer.holder;
                // True only once setRemoteDescription has actually been called.
                boolean applied = false;
                if (peerConnectionHolder.acquire()) {
                    try {
                        if (!peerConnectionHolder.disposed) {
                            peerConnectionHolder.connection.setRemoteDescription(new SetRemoteAnswerObserver("setRemoteAnswer", peer, rtcCallCore), sessionDescription);
                            applied = true;
                        }
                    } finally {
                        // Release always follows a successful acquire, even if
                        // setRemoteDescription throws.
                        peerConnectionHolder.release();
                    }
                }
                if (!applied) {
                    // concat throws a NullPointerException if peerId is null.
                    WhipHelper.logInfo("RtcCallCore", "setRemoteDescription(answer) dropped: pc holder closed for peer=".concat(peerId));
                }
                return;
            }
            default: {
                final PeerConnectionSession peer = this.peer;
                final String peerId = this.peerId;
                final SessionDescription sessionDescription = this.description;
                final RtcCallCore rtcCallCore = this.observer;
                PeerConnectionHolder peerConnectionHolder = peer.holder;
                boolean applied = false;
                if (peerConnectionHolder.acquire()) {
                    try {
                        if (!peerConnectionHolder.disposed) {
                            // The offer observer receives the peer id so that its stale-peer log
                            // can name the peer.
                            peerConnectionHolder.connection.setRemoteDescription(new SetRemoteOfferObserver(peerId, peer, rtcCallCore), sessionDescription);
                            applied = true;
                        }
                    } finally {
                        peerConnectionHolder.release();
                    }
                }
                if (!applied) {
                    WhipHelper.logInfo("RtcCallCore", "setRemoteDescription(offer) dropped: pc holder closed for peer=".concat(peerId));
                }
                return;
            }
        }
    }
}
