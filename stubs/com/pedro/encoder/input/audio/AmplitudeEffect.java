// Stand-in for an audio effect of RootEncoder (com.pedro.encoder.input.audio.AmplitudeEffect),
// whose library is not served: a gain applied to PCM samples.
package com.pedro.encoder.input.audio;

public class AmplitudeEffect {
  protected volatile float gain = 1f;
  protected volatile float pendingGain = 1f;

  /** Queued on the audio thread: the newly set gain takes effect. */
  public static void runQueued(AmplitudeEffect effect) {
    effect.gain = effect.pendingGain;
  }
}
