/*
 * Network listener with two modes chosen by kind. In kind 0, network availability forces a
 * SignalingClient that is already reconnecting to reconnect at once. Any other kind reports
 * availability and loss to an optional QoE consumer held in a MultiHolder.
 */
package app.rtc4;

import okhttp3.WebSocket;
import app.rtc3.NetworkListener;
import app.rtc3.WhipHelper;
import app.internal.MultiHolder;
import kotlin.jvm.functions.Function1;
import qoe.InteractiveQoeNetworkChange;
import qoe.NetworkType;

public final class NetworkCallback implements NetworkListener {
  public final int kind;
  public final Object target;

  public NetworkCallback(Object target, int i) {
    this.kind = i;
    this.target = target;
  }

  private final void release() {
  }

  @Override
  public final void onNetworkAvailable() {
    int kind = this.kind;
    Object target = this.target;
    switch (kind) {
      case 0:
        SignalingClient client = (SignalingClient) target;
        // Acts only while a reconnect is in progress and the client is neither stopped nor
        // closing.
        if (client.reconnecting && !client.stopped && !client.closing) {
          WhipHelper.logVerbose(client.logTag, "Network available while reconnecting, reconnect immediately");
          SignalingClient client2 = (SignalingClient) target;
          // Cancels the pending reconnect and resets the attempt count to zero before starting
          // over.
          client2.cancelReconnect();
          client2.reconnectAttempts = 0;
          // Exceptions from cancel are swallowed, so the socket reset and the reconnect below
          // still run.
          try {
            WebSocket sock = client2.socket;
            if (sock != null) {
              sock.cancel();
            }
          } catch (Exception ignored) {
          }
          SignalingClient client3 = (SignalingClient) target;
          // Clears the socket and the joined flag so the next connection starts from scratch.
          client3.socket = null;
          client3.joined = false;
          SignalingClient client4 = (SignalingClient) target;
          // A delay of zero schedules the reconnect immediately.
          client4.scheduleReconnect(0L, "network_available");
        }
        return;
      default:
        MultiHolder holder = (MultiHolder) target;
        Function1 consumer = (Function1) holder.tertiary;
        // Without a consumer, the event is dropped.
        if (consumer != null) {
          consumer.invoke(new InteractiveQoeNetworkChange(holder.getNetworkType(), true));
        }
    }
  }

  @Override
  public final void onNetworkLost() {
    switch (this.kind) {
      case 0:
        // Signaling mode takes no action when the network is lost.
        break;
      default:
        Function1 consumer = (Function1) ((MultiHolder) this.target).tertiary;
        if (consumer != null) {
          // On loss, the network type is reported as UNKNOWN with the availability flag set to
          // false.
          consumer.invoke(new InteractiveQoeNetworkChange(NetworkType.UNKNOWN, false));
        }
    }
  }
}
