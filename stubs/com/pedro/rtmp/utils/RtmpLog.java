// Stand-in for the RTMP log switch of RootEncoder (com.pedro.rtmp.utils.RtmpLog), whose library is not served.
package com.pedro.rtmp.utils;

/** Minimum level of the RTMP module's log output. */
public final class RtmpLog {
  private static volatile int level;

  private RtmpLog() {}

  public static void setLevel(int newLevel) { level = newLevel; }

  public static int getLevel() { return level; }
}
