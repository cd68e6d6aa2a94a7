/*
 * Handles the outcome of applying a WHEP answer as the remote description, for one play session.
 * Each callback first checks that the session is still current; callbacks for a replaced session
 * do nothing more. Failures pass a labelled message, the stored description's SDP and the answer's
 * SDP to the client's SDP failure handler. Success starts the client's stats timer once, using the
 * client's scope and retry window.
 */
package app.rtc3;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public final class WhepSdpObserver implements SdpObserver {
  public final long sessionId;
  public final WhepClient whepClient;
  public final WhepConfig config;
  public final SessionDescription description;
  public final WhipAnswer answer;

  public WhepSdpObserver(long sessionId, WhepClient whepClient, long unusedValue, WhepConfig config, SessionDescription description, WhipAnswer answer) {
    this.sessionId = sessionId;
    this.whepClient = whepClient;
    this.config = config;
    this.description = description;
    this.answer = answer;
  }

  @Override
  public final void onCreateFailure(String str) {
    long sessionId = this.sessionId;
    WhepClient whepClient = this.whepClient;
    // A failure from an older session is dropped without a log, so it cannot disturb the session
    // that replaced it.
    if (WhepPlayJob.isSessionCurrent(whepClient, sessionId)) {
      WhipHelper.logWarn("WhepClient", "Set remote description create failure: " + str);
      // The "Create" and "Set" prefixes let the failure handler and logs tell the two failure
      // callbacks apart.
      whepClient.handleSdpSetFailure(this.config, unnamed.StringFormat.concat("SetRemoteDescription-Create: ", str), this.description.description, this.answer.sdp);
    }
  }

  @Override
  public final void onCreateSuccess(SessionDescription sessionDescription) {
  }

  @Override
  public final void onSetFailure(String str) {
    long sessionId = this.sessionId;
    WhepClient whepClient = this.whepClient;
    if (WhepPlayJob.isSessionCurrent(whepClient, sessionId)) {
      WhipHelper.logWarn("WhepClient", "Set remote description failure: " + str);
      whepClient.handleSdpSetFailure(this.config, unnamed.StringFormat.concat("SetRemoteDescription-Set: ", str), this.description.description, this.answer.sdp);
    }
  }

  @Override
  public final void onSetSuccess() {
    WhepClient whepClient = this.whepClient;
    long sessionId = this.sessionId;
    if (!WhepPlayJob.isSessionCurrent(whepClient, sessionId)) {
      WhipHelper.logInfo("WhepClient", "Session " + sessionId + " expired, ignoring setRemoteDescription callback");
      return;
    }
    WhipHelper.logVerbose("WhepClient", "WHEP session established successfully [session=" + sessionId + "]");
    // Only the first success that finds no timer starts one; later successes keep the existing
    // timer instead of starting a second. The timer is stored only after start has been called.
    if (whepClient.retryTimer == null) {
      RtcStatsCallback timer = new RtcStatsCallback(whepClient.scope, whepClient.retryWindowMs);
      timer.start(new app.media.ContinuationRunner(whepClient, 2), new LazyValueSupplier(whepClient, 1), new app.media2.TaggedHandler(whepClient, 24));
      whepClient.retryTimer = timer;
    }
  }
}
