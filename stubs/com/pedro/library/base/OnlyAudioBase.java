// Stand-in for RootEncoder's OnlyAudioBase (com.pedro.library.base), whose library is not served;
// the audio encoder is left out, PCM input is counted.
package com.pedro.library.base;

import com.pedro.encoder.Frame;

public abstract class OnlyAudioBase {
  protected volatile long pcmBytesIn;

  public long getPcmBytesIn() { return pcmBytesIn; }

  /** Microphone PCM data for the audio encoder. */
  public static void a(OnlyAudioBase base, Frame frame) {
    base.pcmBytesIn += frame.getBuffer() == null ? 0 : frame.getBuffer().length;
  }
}
