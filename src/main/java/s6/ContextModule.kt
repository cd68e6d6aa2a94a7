package s6

import android.content.Context

/** Module that provides objects built from the application context. */
class ContextModule(@JvmField val context: Context)
