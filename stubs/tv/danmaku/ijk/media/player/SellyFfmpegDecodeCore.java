// Stand-in for ijkplayer's SellyFfmpegDecodeCore (tv.danmaku.ijk.media.player), the FFmpeg decoder
// of the build the app was made on, whose native library is not served and cannot load here.
package tv.danmaku.ijk.media.player;

/** Without the native library no codec can be decoded, so nothing is supported. */
public final class SellyFfmpegDecodeCore {
  private SellyFfmpegDecodeCore() {}

  public static boolean isSupported(String codec) {
    return false;
  }
}
