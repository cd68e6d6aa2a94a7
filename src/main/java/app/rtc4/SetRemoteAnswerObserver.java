/*
 * Observes the result of setting a remote answer, with every callback inherited unchanged from
 * SdpObserverBase.
 */
package app.rtc4;

public final class SetRemoteAnswerObserver extends SdpObserverBase {
    public SetRemoteAnswerObserver(String str, PeerConnectionSession peerConnectionSession, RtcCallCore rtcCallCore) {
        super(str, peerConnectionSession, rtcCallCore);
    }
}
