package capture;

/**
 * State of a capture session's task queue: tasks are accepted only while it is OPEN; once CLOSED
 * they fail with CaptureClosedException.
 */
public enum ConnectionState {
    OPEN,
    CLOSED
}
