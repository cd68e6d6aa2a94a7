/*
 * A deferred config retry for one fetch epoch. When it runs, it clears the client's retry slot. It
 * fetches again only if no config has been applied yet and the client's requestEpoch still matches
 * the id captured when the task was made.
 */
package app.rtc3;

public final class ConfigRetryTask implements kotlin.jvm.functions.Function0<Object> {
  public final ConfigClient configClient;
  public final long requestId;
  public final int retryCount;

  public ConfigRetryTask(ConfigClient configClient, long requestId, int retryCount) {
    this.configClient = configClient;
    this.requestId = requestId;
    this.retryCount = retryCount;
  }

  @Override
  public final Object invoke() {
    // Cleared before any fetch, so the slot no longer points at this task once it has run, whether
    // or not it fetches.
    this.configClient.retryTask = null;
    // A task captured for epoch 2 does nothing once requestEpoch has moved to 3, or once a config
    // has been applied.
    if (!this.configClient.applied && this.requestId == this.configClient.requestEpoch) {
      WhipHelper.logDebug("SDKConfig", "config retry " + this.retryCount + "/15 (interval 4000ms)");
      this.configClient.fetch();
    }
    return kotlin.Unit.INSTANCE;
  }
}
