package app.core

import android.content.Context

/** The one app-wide object, holding the application context (made by app.media4.ServiceFactory). */
class AppSingleton(val context: Context) {
    companion object {
        @JvmField
        @Volatile
        var instance: AppSingleton? = null
    }
}
