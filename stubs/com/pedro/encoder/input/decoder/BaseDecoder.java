// Stand-in for RootEncoder's BaseDecoder (com.pedro.encoder.input.decoder), whose library is not
// served; MediaCodec decoding is left out, the file and loop state are kept.
package com.pedro.encoder.input.decoder;

import android.media.MediaExtractor;
import java.io.IOException;

public class BaseDecoder {
  protected MediaExtractor extractor;
  protected String filePath;
  protected volatile boolean running;
  protected volatile boolean loopMode;

  /** Opens filePath as the decoder's source. */
  public boolean initExtractor(String filePath) throws IOException {
    MediaExtractor next = new MediaExtractor();
    next.setDataSource(filePath);
    if (extractor != null) extractor.release();
    extractor = next;
    this.filePath = filePath;
    return true;
  }

  public boolean isRunning() { return running; }

  /** Decoding-thread body queued by the app: at end of file it rewinds when looping, else stops. */
  public static void runQueued(BaseDecoder decoder) {
    if (decoder.loopMode && decoder.extractor != null) {
      decoder.extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
    } else {
      decoder.running = false;
    }
  }
}
