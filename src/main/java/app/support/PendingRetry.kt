package app.support

/**
 * A retry the audio BackoffTracker has scheduled and not yet run (its pendingUpdate); an audio2
 * Decision carries it beside the tracker's RetryState. Nothing builds one yet.
 */
class PendingRetry
