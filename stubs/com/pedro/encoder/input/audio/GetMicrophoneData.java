// Stand-in for RootEncoder's GetMicrophoneData (com.pedro.encoder.input.audio), whose library is not served.
package com.pedro.encoder.input.audio;

import com.pedro.encoder.Frame;

/** Receives captured PCM audio. */
public interface GetMicrophoneData {
  void inputPCMData(Frame frame);
}
