package platform

import android.os.Build

/** The Android SDK level the platform code of the Kotlin runtime reads (null off Android). */
object SdkHolder {
    @JvmField
    val sdkVersion: Int? = Build.VERSION.SDK_INT
}
