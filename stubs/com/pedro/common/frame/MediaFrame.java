// Stand-in for RootEncoder's MediaFrame (com.pedro.common.frame), whose library is not served.
package com.pedro.common.frame;

import java.nio.ByteBuffer;

/** One encoded audio or video frame waiting to be sent. */
public final class MediaFrame {
  public enum Type { VIDEO, AUDIO }

  public final ByteBuffer data;
  /** Presentation time in microseconds. */
  public final long timestamp;
  public final Type type;

  public MediaFrame(ByteBuffer data, long timestamp, Type type) {
    this.data = data;
    this.timestamp = timestamp;
    this.type = type;
  }
}
