// Stand-in for Tencent LiteAV's LiteavLog (com.tencent.liteav.base.util), an SDK that no registry serves.
package com.tencent.liteav.base.util;

import android.util.Log;

public final class LiteavLog {
  private LiteavLog() {}

  public static void e(String tag, String message) { Log.e(tag, message); }

  public static void i(String tag, String message) { Log.i(tag, message); }
}
