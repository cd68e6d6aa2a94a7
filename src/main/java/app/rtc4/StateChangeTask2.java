/*
 * Runnable that acts on an RtcSession with two strings, in one of three ways chosen by kind. Kind
 * 0 moves the call from STARTING to ACTIVE and then posts an event carrying both strings. Kind 1
 * reports an error. Any other kind posts an event carrying both strings without changing state.
 */
package app.rtc4;

import app.bridge2.DelegatingAdapter;
import app.rtc3.CallSession;
import app.rtc3.ConnectionState2;
import session.RtcSession;

public final class StateChangeTask2 implements Runnable {
  public final int kind;
  public final RtcSession owner;
  public final String first;
  public final String second;

  public StateChangeTask2(RtcSession owner, String strA, String strB, int i) {
    this.kind = i;
    this.owner = owner;
    this.first = strA;
    this.second = strB;
  }

  @Override
  public final void run() {
    int kind = this.kind;
    RtcSession owner = this.owner;
    String first = this.first;
    switch (kind) {
      case 0:
        {
          String second = this.second;
          DelegatingAdapter adapter = owner.listener;
          if (adapter != null) {
            CallSession rtc = (CallSession) adapter.delegate;
            synchronized (rtc.lock) {
              // Only a STARTING call transitions. In any other state the task returns, so a
              // repeated or late task posts nothing.
              if (rtc.state != ConnectionState2.STARTING) {
                return;
              }
              rtc.state = ConnectionState2.ACTIVE;
            }
            // Posted after the lock is released.
            CallSession.postWithGeneration((CallSession) adapter.delegate, new com.pedro.encoder.input.video.c_2(12, first, second));
          }
          return;
        }
      case 1:
        // first is passed as both the first and the third argument.
        owner.reportError(first, this.second, first);
        return;
      default:
        {
          String second2 = this.second;
          DelegatingAdapter adapter = owner.listener;
          // With no listener attached, nothing is posted.
          if (adapter != null) {
            CallSession.postWithGeneration((CallSession) adapter.delegate, new com.signify.hue.flutterreactiveble.ble.j_2(first, second2));
          }
          return;
        }
    }
  }
}
