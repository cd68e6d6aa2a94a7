/*
 * Completion callback for switching the video source in RtcCallCore, tied to a GenerationGuard so
 * that only the still-current request may act. Kind 0 clears the active camera token on success
 * and passes the result through. Any other kind, on success, moves the call to an external video
 * source and reports true; otherwise it reports false. Each invocation calls the caller's callback
 * exactly once.
 */
package app.rtc4;

import app.rtc3.CallErrorCode;
import app.rtc3.CallState;
import render.RtcTarget;

import java.util.concurrent.atomic.AtomicReference;

public final class ConnectionCallback implements ql.l {
    public final int kind;
    public final RtcCallCore owner;
    public final GenerationGuard state;
    public final ql.l callback;

    public ConnectionCallback(RtcCallCore owner, GenerationGuard guard, ql.l callback, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.state = guard;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0: {
                RtcCallCore owner = this.owner;
                GenerationGuard guard = this.state;
                ql.l callback = this.callback;
                Boolean success = (Boolean) obj;
                if (success) {
                    AtomicReference activeToken = owner.activeCameraToken;
                    Object token = guard.token;
                    // Clears the reference only while it still holds this guard's token.
                    while (!activeToken.compareAndSet(token, null) && activeToken.get() == token) {
                    }
                }
                callback.invoke(success);
                return al.y.a;
            }
            default: {
                RtcCallCore owner = this.owner;
                GenerationGuard guard = this.state;
                ql.l callback = this.callback;
                // Four conditions must all hold: the result is true, the call is running, the
                // guard is not cancelled, and the active token is still this guard's. If a newer
                // request has replaced the token, this stale one reports false and changes
                // nothing.
                if ((Boolean) obj && owner.running.get() && !guard.cancelled.get() && owner.activeCameraToken.get() == guard.token) {
                    owner.videoSourceType = VideoSource2.EXTERNAL;
                    // Group calls drop local tracks and restart the room publisher with the new
                    // source, while one-to-one calls only detach the camera.
                    if (owner.isGroupMode()) {
                        owner.releaseLocalTracks();
                        RoomPublishController roomPublisher = owner.roomPublisher;
                        if (roomPublisher != null) {
                            roomPublisher.startPublish(false);
                        }
                    } else {
                        owner.detachCamera();
                    }
                    owner.refreshLocalVideo();
                    RtcTarget localRenderer = owner.localRenderer;
                    if (localRenderer != null) {
                        localRenderer.setMirror(owner.shouldMirror());
                    }
                    RtcCallCore.sendMediaStateDefaults$default(owner, null, owner.isVideoEnabled(), owner.videoSourceType, null, 9);
                    if (!owner.hasActiveMedia() && !owner.reconnecting) {
                        owner.updateCallState(CallState.STOPPED, CallErrorCode.OK);
                    }
                    callback.invoke(Boolean.TRUE);
                } else {
                    callback.invoke(Boolean.FALSE);
                }
                return al.y.a;
            }
        }
    }
}
