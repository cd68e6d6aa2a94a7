/*
 * Self-rescheduling ICE restart loop for one peer, run on the main handler. Each tick first checks
 * that the call is still joined, that the reconnect generation still equals this task's token, and
 * that the peer is still present. Any mismatch ends the loop silently. Past the deadline the task
 * resets the reconnect fields and reports ice_failed. Otherwise it bumps the attempt count, runs
 * an IceRestartTask on the executor and posts itself again after a backoff delay.
 */
package app.rtc4;

import android.os.Handler;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import androidx.core.math.MathUtils;

public final class IceRestartTask2 implements Runnable {
    public final RtcCallCore owner;
    public final long token;
    public final String peerId;
    public final long startTime;

    public IceRestartTask2(RtcCallCore owner, long token, String peerId, long startTime) {
        this.owner = owner;
        this.token = token;
        this.peerId = peerId;
        this.startTime = startTime;
    }

    @Override
    public final void run() {
        RtcCallCore owner = this.owner;
        AtomicLong stateVersion = owner.reconnectGeneration;
        if (owner.joined.get()) {
            long currentVersion = stateVersion.get();
            long token = this.token;
            if (currentVersion == token) {
                ConcurrentHashMap peers = owner.peers;
                String peerId = this.peerId;
                if (peers.containsKey(peerId)) {
                    long currentTimeMillis = System.currentTimeMillis();
                    long startTime = this.startTime;
                    // startTime acts as a deadline against the wall clock: once currentTimeMillis
                    // passes it, no more restarts are tried.
                    if (currentTimeMillis > startTime) {
                        int logSeq = owner.reconnectAttempt;
                        owner.reconnectTask = null;
                        owner.reconnectReason = null;
                        owner.reconnectAttempt = 0;
                        FailureHandler onFailure = new FailureHandler(owner, peerId, 1);
                        owner.reportError("ice_failed",
                                new InteractiveFailureContext("ICE_FAILED", "ICE_RECONNECT", false, "PEER_CONNECTION", true, true,
                                        "ICE_RESTART_TIMEOUT", "SDK_RECONNECT_POLICY", "ICE_RESTART_TIMEOUT", "LIBWEBRTC",
                                        "ICE_FAILED", null, null, null, Integer.valueOf(logSeq), Long.valueOf(0L), this.peerId,
                                        java.util.UUID.randomUUID().toString(), null),
                                () -> { onFailure.invoke(); return kotlin.Unit.INSTANCE; }, null);
                        return;
                    }
                    int attempt = owner.reconnectAttempt + 1;
                    owner.reconnectAttempt = attempt;
                    owner.executor.execute(new IceRestartTask(owner, this.peerId, attempt, startTime, this.token));
                    // The generation is read again because it can change while this tick runs. If
                    // it has changed, the loop stops without rescheduling.
                    if (stateVersion.get() == token) {
                        Handler mainHandler = owner.mainHandler;
                        // Exponential backoff clamped to 1..4 s, with +/-200 ms jitter and a 1 s floor.
                        double backoff = MathUtils.clamp((Math.pow(2.0, (attempt < 1 ? 1 : attempt) - 1) / 10.0 + 2.0) * 1000.0, 1000L, 4000L);
                        long delay = (long) ((Math.random() - 0.5) * 400.0 + backoff);
                        mainHandler.postDelayed(this, delay >= 1000L ? delay : 1000L);
                    }
                }
            }
        }
    }
}
