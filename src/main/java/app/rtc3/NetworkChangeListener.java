/*
 * Restarts or reports reconnection for a WhipClient when the network changes, but only while it is
 * publishing and not stopped. A regained network cancels any pending preview and capture jobs and
 * reschedules the retry with a zeroed count. A lost network emits a Reconnecting state tagged
 * network_lost.
 */
package app.rtc3;

public final class NetworkChangeListener implements NetworkListener {
  public final WhipClient client;

  public NetworkChangeListener(WhipClient client) {
    this.client = client;
  }

  @Override
  public final void onNetworkAvailable() {
    if (!this.client.publishing || this.client.stopped) {
      return;
    }
    // With neither job slot holding a job there is no retry in progress to restart, so nothing
    // changes.
    if (this.client.captureJobSlot.value == null && this.client.previewJobSlot.value == null) {
      return;
    }
    WhipHelper.logVerbose("WhipClient", "Network available while publishing, restart reconnect loop");
    this.client.cancelPreviewJob();
    this.client.cancelCaptureJob();
    WhipClient whipClient = this.client;
    // Zeroed before rescheduling, so the restarted loop counts its attempts from the beginning.
    whipClient.scheduleCount = 0;
    WhipClient.scheduleRetryJob(whipClient, whipClient.publishStartTime);
  }

  @Override
  public final void onNetworkLost() {
    if (!this.client.publishing || this.client.stopped) {
      return;
    }
    // Runs before emitState, which is then given the client's publishStartTime together with
    // extras built from the current scheduleCount.
    WhipClient.recordStartTime(this.client);
    WhipClient whipClient = this.client;
    whipClient.emitState(whipClient.publishStartTime, ConnectionState.Reconnecting, "network lost", whipClient.buildEventExtras(whipClient.scheduleCount, "network_lost"));
  }
}
