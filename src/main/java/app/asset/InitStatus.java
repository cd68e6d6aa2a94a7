package app.asset;

public final class InitStatus {
    public boolean finished;
    public int merchantId;
    public boolean cancelled;
    public boolean isEnqueued;
    public long token;
    public boolean released;

    /**
     * Stale tokens and finished attempts are ignored. A nonzero code finishes at once. A zero code
     * finishes only if onRalromexInit has already reported.
     */
    public final synchronized void complete(int reason, long token2) {
        if (token2 == token && !this.finished) {
            if (reason != 0) {
                this.merchantId = reason;
                this.finished = true;
            } else {
                this.cancelled = true;
                this.finished = this.isEnqueued;
            }
        }
    }
}
