/*
 * Builds an AppInfo for the running application from the package manager: its package name,
 * trimmed label and trimmed version name, using the flags-object overload of getPackageInfo from
 * API 33 and the older int overload before that.
 */
package qoe

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/** Reads the package name, label and version name of the application. */
class AppIdentityReader(context: Context) {
    val appContext: Context = context.applicationContext

    fun loadAppIdentity(): AppInfo {
        val packageName = appContext.packageName
        val packageManager = appContext.packageManager
        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0)
        }
        val appName = packageManager.getApplicationLabel(packageInfo.applicationInfo!!).toString().trim()
        // A null versionName becomes an empty string rather than failing.
        val appVersion = packageInfo.versionName.orEmpty().trim()
        return AppInfo(packageId = packageName, appName = appName, appVersion = appVersion)
    }
}
