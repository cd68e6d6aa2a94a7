// Stand-in for RootEncoder's FromFileBase (com.pedro.library.base), whose library is not served;
// only the statics the app calls (R8 names of its decoder lambdas) are here.
package com.pedro.library.base;

import com.pedro.encoder.input.decoder.BaseDecoder;
import java.io.IOException;

public class FromFileBase {
  /** Points the video decoder at filePath. */
  public static void a(String filePath, BaseDecoder decoder) throws IOException {
    decoder.initExtractor(filePath);
  }

  /** Points the audio decoder at filePath. */
  public static void e(String filePath, BaseDecoder decoder) throws IOException {
    decoder.initExtractor(filePath);
  }
}
