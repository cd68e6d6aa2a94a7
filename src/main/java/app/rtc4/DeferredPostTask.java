/*
 * Posts a session-level task carrying the local user id and the stored time to the session's main
 * handler, but only when the session's event guard accepts the listener's session id. The
 * two-argument constructor sets kind 1, which posts a ReleaseTask. The three-argument constructor
 * sets kind 0, which posts a different task built from the same session, user id and time.
 */
package app.rtc4;

import app.media3.PeerEventHandler;
import session.RtcSession;

public final class DeferredPostTask implements Runnable {
    public final int kind;
    public final RtcCallCore owner;
    /**
     * Passed unchanged to the posted task.
     */
    public final long time;

    public DeferredPostTask(RtcCallCore rtcCallCore, long time) {
        this.kind = 1;
        this.owner = rtcCallCore;
        this.time = time;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                PeerEventHandler appListener = this.owner.listener;
                RtcSession rtcSession = (RtcSession) appListener.session;
                // An event for a session id the guard rejects is dropped without posting anything.
                if (rtcSession.eventGuard.canAcceptEvent(appListener.sessionId)) {
                    RtcCallCore mediaBackend = rtcSession.mediaBackend;
                    // With no media backend, the user id posted is null.
                    String userId = mediaBackend != null ? mediaBackend.userId : null;
                    rtcSession.mainHandler.post(new com.pedro.common.socket.java.b_2(rtcSession, userId, this.time, 5));
                }
                return;
            }
            default: {
                PeerEventHandler appListener = this.owner.listener;
                RtcSession rtcSession = (RtcSession) appListener.session;
                if (rtcSession.eventGuard.canAcceptEvent(appListener.sessionId)) {
                    RtcCallCore mediaBackend = rtcSession.mediaBackend;
                    String userId = mediaBackend != null ? mediaBackend.userId : null;
                    rtcSession.mainHandler.post(new ReleaseTask(rtcSession, userId, this.time));
                }
                return;
            }
        }
    }

    // The middle argument is not used.
    public DeferredPostTask(RtcCallCore rtcCallCore, long unused, long time) {
        this.kind = 0;
        this.owner = rtcCallCore;
        this.time = time;
    }
}
