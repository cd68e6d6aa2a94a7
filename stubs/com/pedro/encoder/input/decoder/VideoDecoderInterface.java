// Stand-in for RootEncoder's VideoDecoderInterface (com.pedro.encoder.input.decoder), whose library is not served.
package com.pedro.encoder.input.decoder;

public interface VideoDecoderInterface {
  void onVideoDecoderFinished();
}
