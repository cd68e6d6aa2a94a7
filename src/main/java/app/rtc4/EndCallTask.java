package app.rtc4;

import app.bridge2.DelegatingAdapter;
import app.rtc3.CallSession;
import app.rtc3.ConnectionState2;
import app.rtc3.EndSessionTask;
import app.model.ServiceTask;
import media.MediaHost;
import stream.StreamHandle;
import session.RtcSession;

public final class EndCallTask implements Runnable {
  public final int kind;
  public final Object target;
  public final long timestamp;

  /**
   * The long argument is stored in timestamp. Kind 0 narrows it to an int end code, and other
   * kinds pass it on unchanged.
   */
  public EndCallTask(Object target, long endCode, int i) {
    this.kind = i;
    this.target = target;
    this.timestamp = endCode;
  }

  @Override
  public final void run() {
    // Kind 0 ends the call of an RtcSession. Local media is disabled and the stream is stopped
    // first. Then, under the session lock, the state moves to ENDING and the generation is
    // captured. An EndSessionTask is posted last. Any other kind posts a ServiceTask for a
    // MediaHost.
    int kind = this.kind;
    Object target = this.target;
    switch (kind) {
      case 0:
        long endCode = this.timestamp;
        RtcSession session = (RtcSession) target;
        DelegatingAdapter adapter = session.listener;
        if (adapter != null) {
          // The cast keeps only the low 32 bits of the stored long.
          int code = (int) endCode;
          CallSession rtc = (CallSession) adapter.delegate;
          rtc.localMedia.setEnabled(false);
          StreamHandle streamHandle = rtc.pipeline.streamHandle;
          if (!streamHandle.stopped) {
            streamHandle.stop();
          }
          CallSession rtc2 = (CallSession) adapter.delegate;
          long generation;
          synchronized (rtc2.lock) {
            ConnectionState2 state = rtc2.state;
            // A RELEASED or DISCONNECTED session gets no EndSessionTask. Media and the stream have
            // already been stopped above by this point.
            if (state == ConnectionState2.RELEASED) {
              return;
            }
            if (state == ConnectionState2.DISCONNECTED) {
              return;
            }
            rtc2.state = ConnectionState2.ENDING;
            // The generation is read under the same lock as the state change, so it matches the
            // ENDING transition.
            generation = rtc2.generation;
          }
          CallSession rtc3 = (CallSession) adapter.delegate;
          // Posted after the synchronized block, so the lock is not held while posting.
          rtc3.handler.post(new EndSessionTask(rtc3, generation, code));
        }
        return;
      default:
        MediaHost host = (MediaHost) target;
        long j = this.timestamp;
        host.handler.post(new ServiceTask(host, j, 1));
    }
  }
}
