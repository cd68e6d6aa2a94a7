package ui

import android.content.Context
import android.os.Environment
import android.widget.Toast

/** The storage helpers' messages and the primary storage path they compare paths with. */
object ToastHelper {
    /** Shows the failure's message (its class name when it has none) as a long toast. */
    @JvmStatic
    fun showError(context: Context, e: Exception) {
        toast.ToastHelper.show(context, Toast.LENGTH_LONG, e.message ?: e.javaClass.name)
    }

    /** The primary shared storage, e.g. "/storage/emulated/0". */
    @JvmStatic
    fun getPrimaryPath(context: Context): String = Environment.getExternalStorageDirectory().absolutePath
}
