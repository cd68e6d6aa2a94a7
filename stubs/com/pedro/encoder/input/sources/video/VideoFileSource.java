// Stand-in for RootEncoder's VideoFileSource (com.pedro.encoder.input.sources.video), whose library is not served.
package com.pedro.encoder.input.sources.video;

import com.pedro.encoder.input.sources.audio.a_2;

public class VideoFileSource {
  /** The video decoder finished the file: runs the finish action, if any. */
  public static void a(a_2 listener) {
    if (listener.onFinished != null) listener.onFinished.run();
  }
}
