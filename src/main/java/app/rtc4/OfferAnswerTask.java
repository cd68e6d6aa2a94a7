/*
 * Starts SDP offer or answer creation on one peer's connection and asks to receive both audio and
 * video. The connection holder is acquired first and released in finally, and creation is called
 * only if the holder is not disposed. When either check fails, the request is logged and dropped.
 * The outcome of a creation that does start arrives later through SdpCreateObserver.
 */
package app.rtc4;

import java.util.List;

import org.webrtc.MediaConstraints;

import app.rtc3.PeerConnectionHolder;
import util.Logger2;

/** Creates an offer (kind 0) or an answer (any other kind) on the peer's connection. */
public final class OfferAnswerTask implements Runnable {
    public final int kind;
    public final PeerConnectionSession peer;
    public final RtcCallCore observer;

    public OfferAnswerTask(int kind, PeerConnectionSession peerConnectionSession, RtcCallCore rtcCallCore) {
        this.kind = kind;
        this.peer = peerConnectionSession;
        this.observer = rtcCallCore;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                final PeerConnectionSession peerConnectionSession = this.peer;
                final RtcCallCore rtcCallCore = this.observer;
                MediaConstraints mediaConstraints = new MediaConstraints();
                List<MediaConstraints.KeyValuePair> mandatory = mediaConstraints.mandatory;
                // Both mandatory constraints set to true make the SDP ask for remote audio and
                // video even when no local track of that kind is added.
                mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
                PeerConnectionHolder peerConnectionHolder = peerConnectionSession.holder;
                // Stays false unless createOffer was actually called, and it decides whether the
                // drop is logged below.
                boolean created = false;
                // If acquire returns false, the whole block is skipped, and release runs only
                // after an acquire that succeeded.
                if (peerConnectionHolder.acquire()) {
                    try {
                        if (!peerConnectionHolder.disposed) {
                            // Offers use an SdpCreateObserver of kind 1, while answers below use
                            // kind 0.
                            peerConnectionHolder.connection.createOffer(new SdpCreateObserver(1, peerConnectionSession, rtcCallCore), mediaConstraints);
                            created = true;
                        }
                    } finally {
                        // Released in finally so that a throw from createOffer still lets the
                        // holder go.
                        peerConnectionHolder.release();
                    }
                }
                if (!created) {
                    Logger2.logConcat("createOffer dropped: pc holder closed for peer=", peerConnectionSession.peerId, "RtcCallCore");
                }
                return;
            }
            default: {
                final PeerConnectionSession peerConnectionSession = this.peer;
                final RtcCallCore rtcCallCore = this.observer;
                MediaConstraints mediaConstraints = new MediaConstraints();
                List<MediaConstraints.KeyValuePair> mandatory = mediaConstraints.mandatory;
                mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
                PeerConnectionHolder peerConnectionHolder = peerConnectionSession.holder;
                boolean created = false;
                if (peerConnectionHolder.acquire()) {
                    try {
                        if (!peerConnectionHolder.disposed) {
                            // Follows the same guarded path as the offer, calling createAnswer
                            // with an observer of kind 0.
                            peerConnectionHolder.connection.createAnswer(new SdpCreateObserver(0, peerConnectionSession, rtcCallCore), mediaConstraints);
                            created = true;
                        }
                    } finally {
                        peerConnectionHolder.release();
                    }
                }
                if (!created) {
                    // The drop is logged, not thrown, so a closed holder ends the flow quietly for
                    // this peer.
                    Logger2.logConcat("createAnswer dropped: pc holder closed for peer=", peerConnectionSession.peerId, "RtcCallCore");
                }
                return;
            }
        }
    }
}
