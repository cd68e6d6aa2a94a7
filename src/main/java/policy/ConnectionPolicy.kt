package policy

import android.content.Context

/**
 * Reports the versions a named module has: [check] with a flag asks for the remote (installed)
 * version, [check] without it for the version bundled with the app.
 */
interface ConnectionPolicy {
    fun check(context: Context, name: String, flag: Boolean): Int

    fun check(context: Context, name: String): Int
}
