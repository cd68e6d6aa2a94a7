package androidx.camera.camera2.interop

import android.app.Activity
import android.view.WindowManager
import io.flutter.plugin.common.MethodChannel

/**
 * Main-thread task picked by kind: 4 answers the channel result in a with the Boolean b; any other
 * kind sets (a true) or clears FLAG_SECURE on the window of the activity in b.
 */
class c_2(private val a: Any?, private val b: Any?, private val kind: Int) : Runnable {
    constructor(secure: Boolean, activity: Activity) : this(secure, activity, 0)

    override fun run() {
        when (kind) {
            4 -> (a as MethodChannel.Result).success(b as Boolean)
            else -> {
                val window = (b as Activity).window
                if (a as Boolean) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                }
            }
        }
    }
}
