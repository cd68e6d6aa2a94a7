/*
 * Two helpers for a MainActivity. One reads an app-op mode through reflection on one specific ROM.
 * The other launches the first intent in a list that starts without throwing.
 */
package app.media3

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.os.Process
import com.dorbevex.im.im_app.MainActivity

object PermissionUtils {

    @JvmStatic
    fun getAppOpStatus(activity: MainActivity, op: Int): String {
        // A non-empty MIUI version code marks a MIUI ROM.
        val miuiVersion = try {
            // SystemProperties is a hidden platform class, so it is reached by reflection. Any
            // failure yields null, which leads to unknown.
            Class.forName("android.os.SystemProperties")
                .getMethod("get", String::class.java)
                .invoke(null, "ro.miui.ui.version.code") as? String
        } catch (ignored: Throwable) {
            null
        }

        if (!miuiVersion.isNullOrEmpty()) {
            try {
                // This throws if the security center package is absent; the catch then leads to
                // unknown.
                activity.packageManager.getPackageInfo(
                    "com.miui.securitycenter",
                    0
                )

                val appOps = activity.getSystemService(
                    Context.APP_OPS_SERVICE
                ) as AppOpsManager

                // checkOpNoThrow is looked up by reflection and called with the int op code, the
                // caller's uid and the package name.
                val modeMethod = AppOpsManager::class.java.getMethod(
                    "checkOpNoThrow",
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    String::class.java
                )

                val mode = modeMethod.invoke(
                    appOps,
                    op,
                    Process.myUid(),
                    activity.packageName
                ) as Int

                // MODE_ALLOWED maps to allowed, and MODE_IGNORED and MODE_ERRORED map to denied.
                // Any other mode, such as MODE_DEFAULT, falls through to unknown.
                when (mode) {
                    AppOpsManager.MODE_ALLOWED -> {
                        return "allowed"
                    }
                    AppOpsManager.MODE_IGNORED,
                    AppOpsManager.MODE_ERRORED -> {
                        return "denied"
                    }
                    else -> {
                    }
                }
            } catch (ignored: Throwable) {
            }
        }

        return "unknown"
    }

    @JvmStatic
    fun startAnyActivity(
        activity: MainActivity,
        intents: List<Intent>
    ): Boolean {
        // Intents are tried in list order, and FLAG_ACTIVITY_NEW_TASK is added to the caller's own
        // objects. An empty list, or a list where every start throws, returns false.
        for (intent in intents) {
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
                return true
            } catch (ignored: Throwable) {
            }
        }

        return false
    }
}
