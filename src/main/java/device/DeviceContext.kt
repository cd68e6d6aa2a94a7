package device

import android.content.Context

/** The application context the permission tables are built for. */
class DeviceContext(@JvmField val context: Context)
