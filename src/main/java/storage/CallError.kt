package storage

import android.os.Build

/** Whether the device keeps apps to scoped storage (Android 10 and later). */
object CallError {
    val isScopedStorage: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}
