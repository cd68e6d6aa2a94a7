// Stand-in for Agora's RtcEngineEx (io.agora.rtc2), whose SDK's native core cannot load on the JVM.
package io.agora.rtc2;

import io.agora.rtc2.video.VideoCanvas;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The engine with extra connections: each RtcConnection joined through joinChannelEx keeps its
 * own options, event handler and remote canvases, apart from the main channel.
 */
public class RtcEngineEx extends RtcEngine {

    static final class Connection {
        final ChannelMediaOptions options = new ChannelMediaOptions();
        final IRtcEngineEventHandler handler;
        final Map<Integer, VideoCanvas> remoteCanvases = new HashMap<>();
        String token;

        Connection(String token, IRtcEngineEventHandler handler) {
            this.token = token;
            this.handler = handler;
        }
    }

    final Map<RtcConnection, Connection> connections = new LinkedHashMap<>();

    RtcEngineEx(RtcEngineConfig config) {
        super(config);
    }

    @Override
    void release() {
        super.release();
        connections.clear();
    }

    private static RtcConnection key(RtcConnection connection) {
        return new RtcConnection(connection.channelId, connection.localUid);
    }

    public int joinChannelEx(String token, RtcConnection connection, ChannelMediaOptions options,
            IRtcEngineEventHandler eventHandler) {
        synchronized (this) {
            if (destroyed) return ERR_NOT_INITIALIZED;
            if (connection == null || connection.channelId == null || connection.channelId.isEmpty()
                    || connection.channelId.length() > 64) {
                return ERR_INVALID_ARGUMENT;
            }
            RtcConnection key = key(connection);
            if (connections.containsKey(key)) return ERR_JOIN_CHANNEL_REJECTED;
            Connection state = new Connection(token, eventHandler);
            merge(state.options, options);
            connections.put(key, state);
        }
        reportJoined(eventHandler, connection.channelId, connection.localUid);
        return 0;
    }

    public int leaveChannelEx(RtcConnection connection) {
        Connection removed;
        synchronized (this) {
            if (destroyed) return ERR_NOT_INITIALIZED;
            if (connection == null) return ERR_INVALID_ARGUMENT;
            removed = connections.remove(key(connection));
        }
        if (removed != null) reportLeft(removed.handler);
        return 0;
    }

    /** Only the token and the fields set in options change; the connection must be joined. */
    public int updateChannelMediaOptionsEx(ChannelMediaOptions options, RtcConnection connection) {
        synchronized (this) {
            if (destroyed) return ERR_NOT_INITIALIZED;
            if (options == null || connection == null) return ERR_INVALID_ARGUMENT;
            Connection state = connections.get(key(connection));
            if (state == null) return ERR_NOT_IN_CHANNEL;
            merge(state.options, options);
            if (options.token != null) state.token = options.token;
            return 0;
        }
    }

    /** A canvas with a view binds that uid's video in the connection; a null view unbinds it. */
    public int setupRemoteVideoEx(VideoCanvas canvas, RtcConnection connection) {
        synchronized (this) {
            if (destroyed) return ERR_NOT_INITIALIZED;
            if (canvas == null || connection == null) return ERR_INVALID_ARGUMENT;
            Connection state = connections.get(key(connection));
            if (state == null) return ERR_NOT_IN_CHANNEL;
            if (canvas.view == null) state.remoteCanvases.remove(canvas.uid);
            else state.remoteCanvases.put(canvas.uid, canvas);
            return 0;
        }
    }
}
