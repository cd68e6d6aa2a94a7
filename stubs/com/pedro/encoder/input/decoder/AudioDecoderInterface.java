// Stand-in for RootEncoder's AudioDecoderInterface (com.pedro.encoder.input.decoder), whose library is not served.
package com.pedro.encoder.input.decoder;

public interface AudioDecoderInterface {
  void onAudioDecoderFinished();
}
