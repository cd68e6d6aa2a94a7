// Stand-in for RootEncoder's AudioFileSource (com.pedro.encoder.input.sources.audio), whose library is not served.
package com.pedro.encoder.input.sources.audio;

public class AudioFileSource {
  /** The audio decoder finished the file: runs the finish action, if any. */
  public static void c(a_2 listener) {
    if (listener.onFinished != null) listener.onFinished.run();
  }
}
