package toast

import android.app.Activity
import android.content.Context
import android.widget.Toast

/** Short messages of the camera screen. */
object ToastHelper {
    /**
     * Shows [text] for [duration] (Toast.LENGTH_SHORT or LENGTH_LONG); from an Activity it is
     * posted to the UI thread, so callers on worker threads may use it.
     */
    @JvmStatic
    fun show(context: Context, duration: Int, text: String) {
        if (context is Activity) {
            context.runOnUiThread { Toast.makeText(context, text, duration).show() }
        } else {
            Toast.makeText(context, text, duration).show()
        }
    }
}
