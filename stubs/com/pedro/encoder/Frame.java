// Stand-in for RootEncoder's Frame (com.pedro.encoder), whose library is not served.
package com.pedro.encoder;

/** A raw frame handed to an encoder: pixel or PCM bytes with how to read them. */
public class Frame {
  private final byte[] buffer;
  private final int orientation;
  private final boolean flip;
  private final int format;
  private final long timeStamp;

  public Frame(byte[] buffer, int orientation, boolean flip, int format, long timeStamp) {
    this.buffer = buffer;
    this.orientation = orientation;
    this.flip = flip;
    this.format = format;
    this.timeStamp = timeStamp;
  }

  public byte[] getBuffer() { return buffer; }
  public int getOrientation() { return orientation; }
  public boolean isFlip() { return flip; }
  public int getFormat() { return format; }
  public long getTimeStamp() { return timeStamp; }
}
