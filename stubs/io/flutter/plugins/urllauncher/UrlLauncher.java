// Stand-in for url_launcher_android's UrlLauncher (io.flutter.plugins.urllauncher), a Flutter plugin that no registry serves;
// only the static the app calls (R8 name of its intent-resolver lambda) is here.
package io.flutter.plugins.urllauncher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class UrlLauncher {
  private UrlLauncher() {}

  /** Names the activity that would handle intent, or null when none would. */
  public static String a(Context context, Intent intent) {
    ComponentName componentName = intent.resolveActivity(context.getPackageManager());
    return componentName == null ? null : componentName.toShortString();
  }
}
