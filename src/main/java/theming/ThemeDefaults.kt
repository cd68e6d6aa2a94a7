package theming

import android.os.Build

/** Theme defaults: the system theme is followed by default from API 31 on. */
object ThemeDefaults {
    @JvmField
    val DEFAULT_MODE: Boolean = Build.VERSION.SDK_INT >= 31
}
