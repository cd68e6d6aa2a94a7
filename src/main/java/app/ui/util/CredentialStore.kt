package app.ui.util

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

/**
 * The sign-in preferences file ("com.google.android.gms.signin"), where the default account's name
 * and, per account, its stored account and sign-in options JSON are kept under "prefix:name" keys.
 * Values are read under [lock].
 */
class CredentialStore private constructor(context: Context) {
    @JvmField
    val lock: Lock = ReentrantLock()

    @JvmField
    val prefs: SharedPreferences = context.getSharedPreferences("com.google.android.gms.signin", 0)

    /** Reads the stored default account again; null when there is none. */
    fun refresh(): String? {
        val accountName = readValue("defaultGoogleSignInAccount") ?: return null
        return readValue(keyFor("googleSignInAccount", accountName))
    }

    fun readValue(key: String): String? {
        lock.lock()
        try {
            return prefs.getString(key, null)
        } finally {
            lock.unlock()
        }
    }

    companion object {
        private val instanceLock: Lock = ReentrantLock()
        private var instance: CredentialStore? = null

        @JvmStatic
        fun getInstance(context: Context): CredentialStore {
            instanceLock.lock()
            try {
                return instance ?: CredentialStore(context.applicationContext).also { instance = it }
            } finally {
                instanceLock.unlock()
            }
        }

        @JvmStatic
        fun keyFor(prefix: String, name: String?): String = "$prefix:$name"
    }
}
