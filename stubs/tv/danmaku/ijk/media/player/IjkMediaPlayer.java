// Stand-in for ijkplayer's IjkMediaPlayer (tv.danmaku.ijk.media.player), whose native library is not served.
package tv.danmaku.ijk.media.player;

/** Holds the native log settings that the app pushes; there is no native player here. */
public final class IjkMediaPlayer {
  private static volatile int logLevel;
  private static volatile Object logListener;
  private static volatile int listenerLevel;

  private IjkMediaPlayer() {}

  public static void native_setLogLevel(int level) {
    logLevel = level;
  }

  /** A null listener stops native log forwarding; level is the minimum level forwarded. */
  public static void setNativeLogListener(Object listener, int level) {
    logListener = listener;
    listenerLevel = level;
  }
}
