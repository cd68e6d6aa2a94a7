// Stand-in for RootEncoder's IORunnable (com.pedro.library.util), whose library is not served.
package com.pedro.library.util;

import com.pedro.encoder.input.decoder.BaseDecoder;
import java.io.IOException;

/** A decoder step that may fail with an IOException. */
public interface IORunnable {
  void run(BaseDecoder decoder) throws IOException;
}
