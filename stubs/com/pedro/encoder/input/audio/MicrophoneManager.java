// Stand-in for RootEncoder's MicrophoneManager (com.pedro.encoder.input.audio), whose library is not
// served; AudioRecord capture is left out, the capture loop state is kept.
package com.pedro.encoder.input.audio;

public class MicrophoneManager {
  protected volatile boolean running;
  protected volatile GetMicrophoneData getMicrophoneData;

  /** Queued capture step: once the manager has been stopped, it lets go of its data sink. */
  public static void runQueued(MicrophoneManager manager) {
    if (!manager.running) manager.getMicrophoneData = null;
  }
}
