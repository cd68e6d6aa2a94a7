/*
 * Manages a single remote-video connection through RtcEngineEx. joinChannel validates and trims a
 * request, leaves any current connection, and joins as a receiver that publishes nothing and
 * auto-subscribes to video only. It then stores a LiveStreamSession. leaveChannel leaves and
 * schedules a rejoin 200 ms later, stopChannel leaves for good, and renewToken swaps the token in
 * place. The generation counter rises with every join, leave and stop, which turns earlier delayed
 * tasks into no-ops. sessionCounter stamps each session so that callbacks can tell it apart from
 * older ones. The engine is fetched through a weak provider on every call, and each operation
 * fails quietly when the engine is gone.
 */
package agora.engine;

import static io.agora.rtc2.Constants.RENDER_MODE_HIDDEN;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngineEx;
import io.agora.rtc2.video.VideoCanvas;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.LinkedHashMap;

import app.channel2.LayoutMessengerHolder;
import app.channel2.LiveStreamHostApiHolder;
import app.channel2.LiveStreamJoinRequest;
import app.channel2.LiveStreamTokenEvent;

public final class RtcChannelManager implements LiveStreamHostApiHolder, CallbackHolder {

    /**
     * Posts a SessionTask carrying a token event to the main thread only if the given session is
     * still current. "Current" means the same sessionCounter stamp and the same sessionId;
     * callbacks from an earlier session are dropped.
     */
    public static void notifyStateChanged(
            RtcChannelManager manager,
            LiveStreamSession session
    ) {
        var current = manager.session;
        if (
                current == null ||
                        current.generation != session.generation ||
                        current.sessionId != session.sessionId
        )
            return;

        var event = new LiveStreamTokenEvent(
                session.remoteUid,
                session.sessionId,
                session.channelId
        );
        manager.mainHandler.post(new SessionTask(manager, session, event, 0));
    }

    /**
     * Also requires the int, read as unsigned, to equal remoteUid. For example, -1 becomes
     * 4294967295 and matches a remoteUid of 4294967295.
     */
    public static boolean matchesSession(
           RtcChannelManager manager,
           int generation,
           LiveStreamSession session
    ) {
        var current = manager.session;
        return current != null &&
                current.generation == session.generation &&
                current.sessionId == session.sessionId &&
                Integer.toUnsignedLong(generation) == session.remoteUid;

    }


    /**
     * Held weakly, so getRtcEngine may return null on any call; every operation checks for that.
     */
    public final WeakEngineProvider engineProvider;

    public final LayoutMessengerHolder eventSender;

    /**
     * Bound to the main looper; rejoin and session tasks run here.
     */
    public final Handler mainHandler;

    /**
     * Keyed by session id, not by remote uid; setupRemoteView does nothing when no view is stored
     * for the session.
     */
    public final LinkedHashMap<Long, View> remoteViews;

    
    /**
     * Incremented for each new session and on every leave or stop. A new session takes the
     * incremented value as its stamp, so it never shares a stamp with an earlier one.
     */
    public int sessionCounter = 0;

    
    /**
     * When true, join, leave and renew refuse to act and a pending rejoin is skipped; stopChannel
     * does not check it.
     */
    public boolean released = false;

    
    /**
     * Set to the session id when leaving; cleared on join, on stop and just before a scheduled
     * rejoin.
     */
    public Long pendingUid = null;

    
    /**
     * Volatile so that reads from other threads see the latest value; null whenever no connection
     * is held.
     */
    public volatile LiveStreamSession session = null;

    
    public int generation = 0;



    @Override
    public void leaveChannel() {
        if (this.released) return;
        var current = this.session;
        if (current == null) return;

        var engine = this.engineProvider.getRtcEngine();
        if (engine == null) return;


        // The counter is raised before posting so the rejoin task carries this exact value. Any
        // join, stop or leave within the next 200 ms raises it again and cancels the rejoin.
        var next = ++this.generation;
        this.pendingUid = current.sessionId;
        engine.leaveChannelEx(current.connection);


        // Clearing the session is required because the rejoin task proceeds only when no session
        // is present.
        ++this.sessionCounter;
        this.session = null;
        // Rejoin with the same parameters shortly after leaving, unless something changed meanwhile.
        this.mainHandler.postDelayed(
                new ChannelRetryTask(this, next, current),
                200L
        );
    }

    public void setupRemoteView(RtcEngineEx engine, LiveStreamSession session) {
        // The view is looked up by session id, but the canvas takes remoteUid cast to int, which
        // keeps the low 32 bits: 4294967295 becomes -1.
        Long remoteUid = session.sessionId;
        var remoteView = this.remoteViews.get(remoteUid);
        if (remoteView == null) return;

        VideoCanvas canvas =
                new VideoCanvas(remoteView, RENDER_MODE_HIDDEN, (int) session.remoteUid);
        engine.setupRemoteVideoEx(canvas, session.connection);
    }

    public void stopChannel() {
        // The counter is raised before the null check, so a pending rejoin is cancelled even when
        // no session exists.
        this.generation += 1;
        this.pendingUid = null;

        var current = this.session;
        if (current == null) return;

        var engine = this.engineProvider.getRtcEngine();
        if (engine != null) {
            // Detaches the remote canvas with a null view before leaving the connection.
            engine.setupRemoteVideoEx(
                    new VideoCanvas(null, RENDER_MODE_HIDDEN, (int) current.remoteUid),
                    current.connection);
            engine.leaveChannelEx(current.connection);
        }

        // Cleared even when the engine is gone, so the manager never keeps a session it cannot
        // leave.
        this.session = null;
        ++this.sessionCounter;
    }

    public boolean joinChannel(LiveStreamJoinRequest request) {

        if (this.released) {
            return false;
        }
        var rawAppId = request.appId;
        // Trims the text, turns null into "", and the empty string is rejected below; channelId
        // and token follow the same path.
        String appId =
                rawAppId != null ? kotlin.text.StringsKt.trim((CharSequence) rawAppId).toString() : null;
        if (appId == null) {
            appId = "";
        }

        var rawChannelId = request.channelId;
        String channelId =
                rawChannelId != null ? kotlin.text.StringsKt.trim((CharSequence) rawChannelId).toString() : null;
        if (channelId == null) {
            channelId = "";
        }
        var local = request.localUid;
        // A missing localUid becomes -1, and a missing remoteUid or sessionId becomes 0, so each
        // fails the range checks below.
        long localUid = local != null ? (long) local : (long) -1;
        var remote = request.remoteUid;
        long remoteUid = remote != null ? (long) remote : (long) 0;

        var rawToken = request.token;
        String text =
                rawToken != null ? kotlin.text.StringsKt.trim((CharSequence) rawToken).toString() : null;
        if (text == null) {
            text = "";
        }
        var sessionId = request.sessionId;
        long sessionId2 = sessionId != null ? (long) sessionId : (long) 0;
        if (appId.length() == 0) {
            return false;
        }
        if (channelId.length() == 0) {
            return false;
        }
        // Uids must lie in 1..4294967295, the unsigned 32-bit range, because they are later cast
        // to int.
        if (localUid <= 0L || localUid > 4294967295L) {
            return false;
        }
        if (remoteUid <= 0L || remoteUid > 4294967295L) {
            return false;
        }
        if (text.length() == 0) {
            return false;
        }
        if (sessionId2 <= 0L) {
            return false;
        }

        var engine = this.engineProvider.getRtcEngine();
        if (engine == null) return false;

        // Raised only after validation succeeds and an engine exists, so an invalid request leaves
        // a pending rejoin untouched.
        var nextSeq = ++this.generation;
        this.pendingUid = null;

        var current = this.session;
        // A request identical to the current session returns true without rejoining. The counter
        // has already risen, though, so any pending rejoin is still cancelled.
        if (
                current != null &&
                        current.appId.equals(appId) &&
                        current.channelId.equals(channelId) &&
                        current.localUid == localUid &&
                        current.remoteUid == remoteUid &&
                        current.token.equals(text) &&
                        current.sessionId == sessionId2
        ) return true;

        if (current != null) {
            // The old remote canvas is detached only when the channel, remote uid or session id
            // changes. A change to token, appId or localUid alone just leaves and rejoins.
            if (
                    !current.channelId.equals(channelId) ||
                            current.remoteUid != remoteUid ||
                            current.sessionId != sessionId2
            ) {
                engine.setupRemoteVideoEx(new VideoCanvas(null, RENDER_MODE_HIDDEN, (int) current.remoteUid), current.connection);
            }
            engine.leaveChannelEx(current.connection);

        }

        var connection = new RtcConnection(channelId, (int) localUid);
        var options = new ChannelMediaOptions();
        options.channelProfile = 1;
        options.clientRoleType = 2;


        // One FALSE value turns off camera and microphone publishing and audio auto-subscription;
        // only video is auto-subscribed.
        Boolean disabled = Boolean.FALSE;

        options.publishCameraTrack = disabled;
        options.publishMicrophoneTrack = disabled;
        options.autoSubscribeAudio = disabled;
        options.autoSubscribeVideo = Boolean.TRUE;

        // Stored before joinChannelEx is called, so callbacks fired during the join already find
        // this session current.
        var session = new LiveStreamSession(
                appId, channelId,
                localUid, remoteUid,
                text, sessionId2,
                ++this.sessionCounter,
                connection
        );
        this.session = session;



        var joinResult = engine.joinChannelEx(
                text,
                connection,
                options,
                new SessionEventHandler(this, session)
            );

        // A result of 0 means the join succeeded; the remote view is attached straight away.
        if (joinResult == 0) {
            this.setupRemoteView(engine, session);
            return true;
        } else {
            // On failure the session is cleared only if it is still the one created here; a newer
            // session set in the meantime is kept.
            var latest = this.session;
            var generation = session.generation;
            if (latest != null && latest.generation == generation) {
                this.session = null;
            }
            return false;
        }
    }

    /**
     * Applies only to the current session with this id. The trimmed token must be non-empty and
     * the engine update must return 0.
     */
    public boolean renewToken(long sourceMacroValue, String androidEventStreamResultFailurePropagated) {
        if (this.released || sourceMacroValue <= 0L)
            return false;
        var request = kotlin.text.StringsKt.trim((CharSequence) androidEventStreamResultFailurePropagated)
                .toString();

        if (request.length() == 0)
            return false;

        var current = this.session;
        if (current == null || current.sessionId != sourceMacroValue)
            return false;

        var engine = this.engineProvider.getRtcEngine();
        if (engine == null)
            return false;

        var options = new ChannelMediaOptions();
        options.token = request;

        var updateChannelMediaOptions = engine.updateChannelMediaOptionsEx(options, current.connection);
        if (updateChannelMediaOptions != 0)
            return false;

        // The replacement keeps the session's stamp and connection, so matchesSession and
        // notifyStateChanged still see it as current.
        this.session = new LiveStreamSession(
                current.appId, current.channelId,
                current.localUid, current.remoteUid,
                request,
                sourceMacroValue, current.generation,
                current.connection
                );

        return true;
    }

    public RtcChannelManager(
            BinaryMessenger messenger,
             WeakEngineProvider engineProvider
    ) {
        super();
        this.engineProvider = engineProvider;
        this.eventSender = new LayoutMessengerHolder(messenger);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.remoteViews = new LinkedHashMap<>();
    }

}
