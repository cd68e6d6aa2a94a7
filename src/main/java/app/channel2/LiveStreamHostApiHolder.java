package app.channel2;

/**
 * The LiveStreamHostApi calls that CallMessageHandler2 passes on to its implementation.
 */
public interface LiveStreamHostApiHolder {

    /**
     * Implicitly static and final: one shared reference to LiveStreamHostApiSetup.INSTANCE.
     */
    LiveStreamHostApiSetup api = LiveStreamHostApiSetup.INSTANCE;

    boolean joinChannel(LiveStreamJoinRequest request);

    boolean renewToken(long sessionId, String token);

}
