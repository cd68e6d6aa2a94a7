// Stand-in for Agora's RtcEngine (io.agora.rtc2), whose SDK's native core cannot load on the JVM.
package io.agora.rtc2;

import android.content.Context;

import io.agora.base.VideoFrame;
import io.agora.rtc2.video.VideoCanvas;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Keeps the state a real engine would keep for one process-wide instance (channel, uid, token,
 * mute flags, remote canvases, external video source) and calls the event handler back on the
 * calling thread where the real engine reports a state change. No media is sent or received.
 */
public class RtcEngine {
    // Error codes as the real engine returns them (negated).
    static final int ERR_INVALID_ARGUMENT = -2;
    static final int ERR_NOT_INITIALIZED = -7;
    static final int ERR_JOIN_CHANNEL_REJECTED = -17;
    static final int ERR_NOT_IN_CHANNEL = -113;

    // Connection states and reasons passed to onConnectionStateChanged.
    static final int CONNECTION_STATE_DISCONNECTED = 1;
    static final int CONNECTION_STATE_CONNECTING = 2;
    static final int CONNECTION_STATE_CONNECTED = 3;
    static final int CONNECTION_CHANGED_CONNECTING = 0;
    static final int CONNECTION_CHANGED_JOIN_SUCCESS = 1;
    static final int CONNECTION_CHANGED_LEAVE_CHANNEL = 5;

    private static RtcEngine instance;

    final Context context;
    final String appId;
    final IRtcEngineEventHandler handler;
    final int channelProfile;
    private final Random uidSource = new Random();

    boolean destroyed;
    boolean videoEnabled;
    boolean externalVideoSource;
    boolean externalVideoUseTexture;
    Constants.ExternalVideoSourceType externalVideoSourceType;
    long pushedFrames;

    String channelId;
    int localUid;
    String token;
    final ChannelMediaOptions options = new ChannelMediaOptions();
    boolean localAudioMuted;
    boolean localVideoMuted;
    Constants.SimulcastStreamMode dualStreamMode = Constants.SimulcastStreamMode.AUTO_SIMULCAST_STREAM;
    final Map<Integer, VideoCanvas> remoteCanvases = new HashMap<>();
    final Set<Integer> mutedRemoteVideo = new HashSet<>();
    final Map<Integer, Integer> remoteStreamTypes = new HashMap<>();

    RtcEngine(RtcEngineConfig config) {
        this.context = config.mContext.getApplicationContext() != null
                ? config.mContext.getApplicationContext() : config.mContext;
        this.appId = config.mAppId;
        this.handler = config.mEventHandler;
        this.channelProfile = config.mChannelProfile;
    }

    /** Returns the process-wide engine, creating it on the first call or after destroy. */
    public static synchronized RtcEngine create(RtcEngineConfig config) throws Exception {
        if (config == null || config.mContext == null) {
            throw new IllegalArgumentException("RtcEngineConfig needs a context");
        }
        if (config.mAppId == null || config.mAppId.trim().isEmpty()) {
            throw new IllegalArgumentException("RtcEngineConfig needs an app id");
        }
        if (instance == null) {
            instance = new RtcEngineEx(config);
        }
        return instance;
    }

    /** Leaves any channel without callbacks and drops the instance; later calls on it fail. */
    public static synchronized void destroy() {
        RtcEngine engine = instance;
        if (engine == null) return;
        synchronized (engine) {
            engine.release();
        }
        instance = null;
    }

    void release() {
        destroyed = true;
        channelId = null;
        remoteCanvases.clear();
    }

    int assignUid(int uid) {
        // The real server assigns a uid when 0 is passed; here a random positive one is picked.
        return uid != 0 ? uid : 1 + uidSource.nextInt(Integer.MAX_VALUE - 1);
    }

    static void merge(ChannelMediaOptions into, ChannelMediaOptions from) {
        if (from == null) return;
        if (from.publishCameraTrack != null) into.publishCameraTrack = from.publishCameraTrack;
        if (from.publishMicrophoneTrack != null) into.publishMicrophoneTrack = from.publishMicrophoneTrack;
        if (from.autoSubscribeAudio != null) into.autoSubscribeAudio = from.autoSubscribeAudio;
        if (from.autoSubscribeVideo != null) into.autoSubscribeVideo = from.autoSubscribeVideo;
        if (from.clientRoleType != null) into.clientRoleType = from.clientRoleType;
        if (from.channelProfile != null) into.channelProfile = from.channelProfile;
        if (from.token != null) into.token = from.token;
    }

    static void reportJoined(IRtcEngineEventHandler handler, String channel, int uid) {
        if (handler == null) return;
        handler.onConnectionStateChanged(CONNECTION_STATE_CONNECTING, CONNECTION_CHANGED_CONNECTING);
        handler.onConnectionStateChanged(CONNECTION_STATE_CONNECTED, CONNECTION_CHANGED_JOIN_SUCCESS);
        // The elapsed argument is always 0 here, whereas the library passes the milliseconds from
        // the join call to the join.
        handler.onJoinChannelSuccess(channel, uid, 0);
    }

    static void reportLeft(IRtcEngineEventHandler handler) {
        if (handler == null) return;
        handler.onConnectionStateChanged(CONNECTION_STATE_DISCONNECTED, CONNECTION_CHANGED_LEAVE_CHANNEL);
    }

    public int enableVideo() {
        synchronized (this) {
            if (destroyed) return ERR_NOT_INITIALIZED;
            videoEnabled = true;
            return 0;
        }
    }

    public int setExternalVideoSource(boolean enable, boolean useTexture,
            Constants.ExternalVideoSourceType sourceType) {
        synchronized (this) {
            if (destroyed) return ERR_NOT_INITIALIZED;
            externalVideoSource = enable;
            externalVideoUseTexture = useTexture;
            externalVideoSourceType = sourceType;
            return 0;
        }
    }

    /** Accepted only while an external source is set; the frame's buffer is not kept. */
    public boolean pushExternalVideoFrame(VideoFrame frame) {
        synchronized (this) {
            if (destroyed || frame == null || !externalVideoSource) return false;
            pushedFrames++;
            return true;
        }
    }

    public int joinChannel(String token, String channelId, int uid, ChannelMediaOptions options) {
        int joinedUid;
        synchronized (this) {
            if (destroyed) return ERR_NOT_INITIALIZED;
            if (channelId == null || channelId.isEmpty() || channelId.length() > 64) {
                return ERR_INVALID_ARGUMENT;
            }
            if (this.channelId != null) return ERR_JOIN_CHANNEL_REJECTED;
            joinedUid = assignUid(uid);
            this.channelId = channelId;
            this.localUid = joinedUid;
            this.token = token;
            merge(this.options, options);
        }
        // Both connection-state callbacks and onJoinChannelSuccess run before joinChannel returns,
        // so a handler that calls back into the engine already sees the channel set; the library
        // reports them later from its own callback thread, once the server accepts the join.
        reportJoined(handler, channelId, joinedUid);
        return 0;
    }

    public int leaveChannel() {
        synchronized (this) {
            if (destroyed) return ERR_NOT_INITIALIZED;
            if (channelId == null) return 0;
            channelId = null;
            localUid = 0;
            token = null;
            remoteCanvases.clear();
        }
        // Only the disconnected state is reported; the library also calls onLeaveChannel with the
        // call statistics, a callback this handler type does not declare.
        reportLeft(handler);
        return 0;
    }

    public int renewToken(String token) {
        synchronized (this) {
            if (destroyed) return ERR_NOT_INITIALIZED;
            if (token == null || token.isEmpty()) return ERR_INVALID_ARGUMENT;
            if (channelId == null) return ERR_NOT_IN_CHANNEL;
            this.token = token;
            return 0;
        }
    }

    public int muteLocalAudioStream(boolean muted) {
        synchronized (this) {
            if (destroyed) return ERR_NOT_INITIALIZED;
            localAudioMuted = muted;
            return 0;
        }
    }

    public int muteLocalVideoStream(boolean muted) {
        synchronized (this) {
            if (destroyed) return ERR_NOT_INITIALIZED;
            localVideoMuted = muted;
            return 0;
        }
    }

    public int muteRemoteVideoStream(int uid, boolean muted) {
        synchronized (this) {
            if (destroyed) return ERR_NOT_INITIALIZED;
            if (muted) mutedRemoteVideo.add(uid);
            else mutedRemoteVideo.remove(uid);
            return 0;
        }
    }

    public int setDualStreamMode(Constants.SimulcastStreamMode mode) {
        synchronized (this) {
            if (destroyed) return ERR_NOT_INITIALIZED;
            if (mode == null) return ERR_INVALID_ARGUMENT;
            dualStreamMode = mode;
            return 0;
        }
    }

    public int setRemoteVideoStreamType(int uid, int streamType) {
        synchronized (this) {
            if (destroyed) return ERR_NOT_INITIALIZED;
            if (streamType != Constants.VIDEO_STREAM_HIGH && streamType != Constants.VIDEO_STREAM_LOW) {
                return ERR_INVALID_ARGUMENT;
            }
            remoteStreamTypes.put(uid, streamType);
            return 0;
        }
    }

    /** A canvas with a view binds that uid's video to it; a null view unbinds it. */
    public int setupRemoteVideo(VideoCanvas canvas) {
        synchronized (this) {
            if (destroyed) return ERR_NOT_INITIALIZED;
            if (canvas == null) return ERR_INVALID_ARGUMENT;
            if (canvas.view == null) remoteCanvases.remove(canvas.uid);
            else remoteCanvases.put(canvas.uid, canvas);
            return 0;
        }
    }
}
