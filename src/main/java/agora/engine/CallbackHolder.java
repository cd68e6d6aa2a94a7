package agora.engine;

/**
 * Told when the Agora main channel is left, so a live-stream connection on the same engine can
 * leave and rejoin.
 */
public interface CallbackHolder {
    void leaveChannel();
}
