/*
 * Two volatile flags, so a write on one thread is visible on others.
 */
package app.rtc4;

public final class RetryState {
    public volatile boolean stopped;
    public volatile boolean released;
}
