package qoe

import android.content.SharedPreferences
import app.core4.DelegatingHandler
import java.util.UUID

/**
 * The install id: a random UUID made on first use and kept in the "uu_qoe_ids" preferences that
 * the holder (a DelegatingHandler of type 7) wraps, so it stays the same across launches.
 */
class InstallIdProvider(private val holder: DelegatingHandler) {
    private val lock = Any()

    @Volatile
    private var cached: String? = null

    fun getOrCreate(): String {
        cached?.let { return it }
        synchronized(lock) {
            cached?.let { return it }
            val prefs = holder.target as SharedPreferences
            val stored = prefs.getString(KEY_INSTALL_ID, null)
            val id = if (stored.isNullOrBlank()) {
                UUID.randomUUID().toString().also { prefs.edit().putString(KEY_INSTALL_ID, it).apply() }
            } else {
                stored
            }
            cached = id
            return id
        }
    }

    fun getInstallId(): String = getOrCreate()

    private companion object {
        const val KEY_INSTALL_ID = "install_id"
    }
}
