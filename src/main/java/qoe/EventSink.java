package qoe;

/**
 * Receives QoeRecord objects one call at a time through onEvent.
 */
public interface EventSink {
    void onEvent(QoeRecord record);
}
