/*
 * Serves two roles over the same three fields. As an error collector, recordError treats session
 * as the first pending Exception, deadlineMs as a flush deadline and retryAtMs as the next retry
 * time. As a stats listener, onStats treats session as a WhipClient, deadlineMs as the publish
 * session id and retryAtMs as the push attempt. In that role it forwards QoE stats to the client
 * and runs a watchdog that rebuilds the PeerConnection when outbound video stalls. Casting the
 * session from one role's type to the other's throws ClassCastException.
 */
package media.output;

import android.os.SystemClock;

import app.core2.CoroutineHelpers;
import kotlinx.coroutines.CoroutineScope;

import com.google.crypto.tink.shaded.protobuf.s0_2;

import kotlinx.coroutines.Dispatchers;

import kotlin.jvm.functions.Function1;

import java.util.Map;

import app.rtc3.WhipClient;
import app.rtc3.MediaWatchdogCoroutine;
import app.rtc3.WhipHelper;
import app.rtc3.ConnectionState;

import kotlin.collections.MapsKt;

import rtc.stats.RtcStatsListener;
import rtc.stats.RtcStatsSnapshot;
import rtc.stats.DirectionStats;

import org.webrtc.PeerConnection;

import kotlin.Pair;

public final class WhipQoeReporter implements RtcStatsListener {
    public long deadlineMs;
    public Object session;
    public long retryAtMs;

    public WhipQoeReporter() {
        // Long.MIN_VALUE + 1 marks a time as unset; recordError compares against it and restores
        // it after each throw.
        this.deadlineMs = -9223372036854775807L;
        this.retryAtMs = -9223372036854775807L;
    }

    // Keeps the first error and throws it, with later ones suppressed, once the 200 ms deadline has passed.
    public void recordError(Exception e) {
        // Only the call that finds the deadline passed throws; errors arriving between the first
        // one and that call are dropped, not suppressed.
        long elapsedRealtime = SystemClock.elapsedRealtime();
        if (((Exception) this.session) == null) {
            this.session = e;
        }
        // The 200 ms window opens only when JoinChannelRequest.pendingOperations is zero or less;
        // while operations are pending, errors are held and retryAtMs keeps moving. For example, a
        // first error at 1000 ms with nothing pending sets the deadline to 1200, and an error at
        // 1250 throws the first one.
        if (this.deadlineMs == -9223372036854775807L && JoinChannelRequest.pendingOperations.get() <= 0) {
            this.deadlineMs = elapsedRealtime + 200;
        }
        long deadline = this.deadlineMs;
        if (deadline != -9223372036854775807L && elapsedRealtime >= deadline) {
            Exception pending = (Exception) this.session;
            if (pending != e) {
                pending.addSuppressed(e);
            }
            e = (Exception) this.session;
            // Clearing all three fields lets the next error start a new window.
            this.session = null;
            this.deadlineMs = -9223372036854775807L;
            this.retryAtMs = -9223372036854775807L;
            // sneakyThrow lets a checked exception escape without a throws clause; writing it as a
            // throw statement keeps the compiler's flow analysis satisfied.
            throw sneakyThrow(e);
        } else {
            // Before the deadline, the caller is told to try again 50 ms later.
            this.retryAtMs = elapsedRealtime + 50;
        }
    }

    @Override // rtc.stats.RtcStatsListener
    public void onStats(RtcStatsSnapshot rtcStatsSnapshot) {
        WhipClient client;
        int isActive;
        DirectionStats uplink = rtcStatsSnapshot.uplink;
        // A positive uplinkVideoBytesSent value from the extras is stored on the client only while
        // this outlet's session is both active and current.
        if ((client = (WhipClient) this.session).isActiveSession(this.deadlineMs) && client.isCurrentSession()) {
            Object bytesSent = rtcStatsSnapshot.extras.get("uplinkVideoBytesSent");
            Number number = null;
            if (bytesSent instanceof Number) {
                number = (Number) bytesSent;
            }
            if (number != null) {
                long longValue = number.longValue();
                if (longValue > 0) {
                    client.blackFrameCount = longValue;
                }
            }
        }
        Pair[] pairArr = new Pair[11];
        pairArr[0] = new Pair("protocol", "whip");
        pairArr[1] = new Pair("fps", uplink.fps);
        pairArr[2] = new Pair("rtt_ms", rtcStatsSnapshot.rttMs);
        // bitrate_kbps is the sum of the video and audio rates; for example, 1200 + 64 = 1264.
        pairArr[3] = new Pair("bitrate_kbps", uplink.videoBitrateKbps + uplink.audioBitrateKbps);
        pairArr[4] = new Pair("video_bitrate_kbps", uplink.videoBitrateKbps);
        pairArr[5] = new Pair("audio_bitrate_kbps", uplink.audioBitrateKbps);
        pairArr[6] = new Pair("width", uplink.width);
        pairArr[7] = new Pair("height", uplink.height);
        pairArr[8] = new Pair("video_codec", uplink.videoCodec);
        pairArr[9] = new Pair("audio_codec", uplink.audioCodec);
        pairArr[10] = new Pair("frames_encoded", uplink.framesEncoded);
        Map stats = MapsKt.mapOf(pairArr);
        // checkSession is computed once and gates both the Publishing dispatch and the stall
        // watchdog below.
        boolean checkSession = ((WhipClient) this.session).checkSession(this.deadlineMs, "stats");
        WhipClient current = (WhipClient) this.session;
        long sessionId = this.deadlineMs;
        long attempt = this.retryAtMs;
        // A session id of 0, as left by the int constructor, always counts as inactive.
        if (sessionId == 0 || !current.isActiveSession(sessionId)) {
            isActive = 0;
        } else {
            isActive = 1;
        }
        if (isActive == 0) {
            WhipHelper.logInfo("WhipClient", "Drop stale WHIP QoE outlet: session=" + sessionId + " current=" + current.publishSession.get() + " source=stats");
        } else if (isActive != 0 && (attempt <= 0 || current.publishStartTime <= 0 || attempt == current.publishStartTime)) {
            Function1 callback = current.stateCallback;
            if (callback != null) {
                Map withAttempt = WhipClient.withPushAttempt(this.retryAtMs, rtcStatsSnapshot.extras);
                // The snapshot is copied with its extras replaced by the attempt-tagged map, or by
                // an empty map when that map is null.
                callback.invoke(rtcStatsSnapshot.copy(rtcStatsSnapshot.getTimestampNs(), uplink, rtcStatsSnapshot.getDownlink(), rtcStatsSnapshot.rttMs, withAttempt == null ? MapsKt.emptyMap() : withAttempt, rtcStatsSnapshot.getTimestampMs(), rtcStatsSnapshot.isLoading()));
            }
        } else {
            WhipHelper.logInfo("WhipClient", "Drop stale WHIP QoE outlet: attempt=" + attempt + " active=" + current.publishStartTime + " source=stats");
        }
        if (checkSession) {
            ((WhipClient) this.session).dispatchState(ConnectionState.Publishing, "stats", WhipClient.withPushAttempt(this.retryAtMs, stats));
        }
        if (checkSession) {
            // Rebuilds the PeerConnection once capture is live but no outbound video has gone out for 10 s.
            WhipClient publisher = (WhipClient) this.session;
            long activeAttempt = this.retryAtMs;
            // The watchdog acts only when video should be sent, the client is active, a sender
            // exists, capture is running and the PeerConnection is CONNECTED; otherwise the stall
            // timer is reset.
            if (publisher.shouldSendVideo() && publisher.isActive()
                    && publisher.videoSender != null && publisher.captureActive
                    && publisher.pcState == PeerConnection.PeerConnectionState.CONNECTED) {
                long elapsedRealtime = SystemClock.elapsedRealtime();
                long lastFrameTime = publisher.lastCaptureFrameTime;
                Number frameTime = lastFrameTime;
                // A non-positive capture time means no frame has been seen, so the age is null and
                // the stall timer resets.
                if (lastFrameTime <= 0L) {
                    frameTime = null;
                }
                Long frameAgeMs;
                if (frameTime != null) {
                    frameAgeMs = elapsedRealtime - frameTime.longValue();
                } else {
                    frameAgeMs = null;
                }
                // Capture counts as live only if the last frame is at most 5 s old.
                if (frameAgeMs != null && frameAgeMs <= 5000L) {
                    if (uplink.videoBitrateKbps <= 0) {
                        Double fps = uplink.fps;
                        // A null fps counts as 0; any positive video bitrate or fps clears the
                        // stall timer.
                        if (!((fps != null ? fps.doubleValue() : 0.0) > 0.0)) {
                            long stallSince = publisher.outboundStallSince;
                            // The first stalled report only starts the timer. For example, with a
                            // stall starting at 100000 ms, reports up to 109999 return early, and
                            // the one at 110000 may trigger the rebuild.
                            if (stallSince == 0L) {
                                publisher.outboundStallSince = elapsedRealtime;
                                return;
                            }
                            if (elapsedRealtime - stallSince < 10000L) {
                                return;
                            }
                            long ageMs = frameAgeMs;
                            // No rebuild starts while a reconnect or rebuild job is pending, and
                            // compareAndSet lets only one caller flip stallRecoveryStarted from
                            // false to true.
                            if (publisher.pendingReconnect.job == null && publisher.pendingRebuild.job == null
                                    && publisher.stallRecoveryStarted.compareAndSet(false, true)) {
                                int captureWidth = publisher.captureWidth;
                                int captureHeight = publisher.captureHeight;
                                int captureFps = publisher.captureFps;
                                StringBuilder builder = new StringBuilder("Outbound video stalled while capture is active; rebuild WHIP PeerConnection (captureFrameAgeMs=");
                                builder.append(ageMs);
                                builder.append(", capture=");
                                builder.append(captureWidth);
                                s0_2.u(builder, "x", captureHeight, "@", captureFps);
                                WhipHelper.logInfo("WhipClient", builder.append(")").toString());
                                // The recovery time is marked and the Reconnecting state reported
                                // before the rebuild coroutine is launched on the IO dispatcher.
                                publisher.markRecovery(elapsedRealtime);
                                publisher.reportState(activeAttempt, ConnectionState.Reconnecting, "outbound video stalled",
                                        publisher.withReason(publisher.lastDiagnostics, "outbound_video_stalled"));
                                CoroutineScope scope = publisher.scope;
                                CoroutineHelpers.launch(scope, Dispatchers.getIO(), new MediaWatchdogCoroutine(1, activeAttempt, null, publisher), 2);
                            }
                            // Restarting the timer here means another 10 s of stall must pass
                            // before the next check, whether or not a rebuild was launched.
                            publisher.outboundStallSince = elapsedRealtime;
                            return;
                        }
                    }
                    publisher.outboundStallSince = 0L;
                    return;
                }
                publisher.outboundStallSince = 0L;
                return;
            }
            publisher.outboundStallSince = 0L;
        }
    }

    public WhipQoeReporter(int unused) {
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased at runtime, so the original throwable is rethrown
        // unchanged.
        throw (T) thrown;
    }
}
