// Stand-in for Tencent ThumbPlayer's TPDLProxyLog (com.tencent.thumbplayer.tcmedia.core.downloadproxy.utils), an SDK that no registry serves.
package com.tencent.thumbplayer.tcmedia.core.downloadproxy.utils;

import android.util.Log;

public final class TPDLProxyLog {
  private TPDLProxyLog() {}

  /** Logs an error; the line number and method name go in front of the message. */
  public static void e(String tag, int line, String method, String message) {
    Log.e(tag, "[" + method + ":" + line + "] " + message);
  }
}
