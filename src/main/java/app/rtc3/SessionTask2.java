/*
 * Posts one of three session callbacks for an RtcSession. Each acts only while the session's
 * generation still equals the id captured when the task was made, so tasks from an earlier session
 * do nothing. The constructor overload fixes the kind: the SdpMapper form gives 0, the
 * two-argument form gives 1 and the form with an extra int gives 2. Shared state is read under the
 * session lock, while listener calls run after the lock is released.
 */
package app.rtc3;

import android.os.SystemClock;

import rtc.CallState;
import app.rtc5.ErrorReporter;
import app.rtc2.SdpMapper;
import util.Logger2;

public final class SessionTask2 implements Runnable {

    public final int kind;

    public final RtcSession session;

    public final long sessionId;

    public SessionTask2(RtcSession rtcSession, SdpMapper sdpMapper, long sessionId) {
        this.kind = 0;
        this.session = rtcSession;
        this.sessionId = sessionId;
    }

    public SessionTask2(RtcSession rtcSession, long sessionId, int variant) {
        this.kind = 2;
        this.session = rtcSession;
        this.sessionId = sessionId;
    }

    public SessionTask2(RtcSession rtcSession, long sessionId) {
        this.kind = 1;
        this.session = rtcSession;
        this.sessionId = sessionId;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                RtcSession rtcSession = this.session;
                long id = this.sessionId;
                synchronized (rtcSession.lock) {
                    if (rtcSession.generation == id) {
                        ConnectionState2 disconnected = ConnectionState2.DISCONNECTED;
                    }
                }
                break;
            }
            // Reports error 1005 invalid_state to the listener: a new start needs the previous
            // leave to have completed.
            case 1: {
                RtcSession rtcSession2 = this.session;
                long id = this.sessionId;
                ErrorReporter errorReporter = null;
                synchronized (rtcSession2.lock) {
                    ErrorReporter listener = rtcSession2.listener;
                    // A RELEASED session gets no callback, even when the id matches.
                    if (rtcSession2.generation == id && rtcSession2.state != ConnectionState2.RELEASED) {
                        errorReporter = listener;
                    }
                }
                // The listener runs outside the lock, so the lock is not held during listener
                // code; any throwable is logged and swallowed.
                if (errorReporter != null) {
                    try {
                        errorReporter.sendError(1005, "invalid_state", "startWithChannelId requires a completed previous onLeaveChannel");
                    } catch (Throwable th) {
                        Logger2.logError("RTC delegate callback failed: ", th.getMessage(), "UURTCSession");
                    }
                }
                break;
            }
            // Moves a current session that is neither released nor already disconnected to
            // DISCONNECTED. The state change and the listener capture happen together under the
            // lock.
            default: {
                RtcSession rtcSession3 = this.session;
                long id = this.sessionId;
                ErrorReporter errorReporter;
                boolean current;
                synchronized (rtcSession3.lock) {
                    current = rtcSession3.generation == id;
                    if (rtcSession3.generation == id
                            && rtcSession3.state != ConnectionState2.RELEASED
                            && rtcSession3.state != ConnectionState2.DISCONNECTED) {
                        rtcSession3.state = ConnectionState2.DISCONNECTED;
                        errorReporter = rtcSession3.listener;
                    } else {
                        errorReporter = null;
                    }
                }
                // Runs only for the current id, even when the state was already
                // DISCONNECTED.
                if (current) {
                    rtcSession3.releaseResources();
                }
                ConnectionState2 peerState = ConnectionState2.DISCONNECTED;
                // The listener is set only when this task performed the transition, so a repeated
                // disconnect for the same id does not reset the call state a second time.
                if (errorReporter != null) {
                    try {
                        CallState callState = errorReporter.callState;
                        if (callState.startTime > 0L) {
                            SystemClock.elapsedRealtime();
                        }
                        // Clears the call's active flag, start time, timers, pending entries and
                        // current item; a throw here is logged under the UURTCSession tag.
                        callState.active = false;
                        callState.startTime = 0L;
                        callState.cancelTimers();
                        callState.pending.clear();
                        callState.current = null;
                    } catch (Throwable th) {
                        Logger2.logError("RTC delegate callback failed: ", th.getMessage(), "UURTCSession");
                    }
                }
                break;
            }
        }
    }
}
