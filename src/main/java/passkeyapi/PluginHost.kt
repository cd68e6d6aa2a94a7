package passkeyapi

import android.app.Activity
import android.content.Context

/** The passkeys plugin's view of its host: the current activity and the application context. */
interface PluginHost {
    /** The attached activity; throws IllegalStateException when no activity is attached. */
    fun activityContext(): Activity

    val appContext: Context?
}
