/*
 * Acts as several interfaces at once, with variant choosing what get, test and toString return,
 * while create always builds a KeyPairGenerator. get returns a new executor, a notification
 * descriptor value, a WeakValueMap, a handler wrapper or an SDK-version holder. test filters lists
 * by emptiness or connection states by DISCONNECTED, and passes everything else. getAppSingleton
 * lazily creates the one AppSingleton under a class-level lock.
 */
package app.media4

import android.bluetooth.BluetoothGattDescriptor
import android.content.Context
import android.os.Build
import android.text.TextUtils
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import app.ble.ConnectionState
import app.client.HandlerClient
import app.core.AppSingleton
import app.core4.DelegatingHandler
import app.di.HandlerModule
import app.events.Provider2
import app.handler.BaseHandler
import app.inject.InstanceProvider
import app.platform.SdkVersionHolder
import app.reactive.ValueFilter
import app.settings.ProviderWithSummary
import cache.weak.WeakValueMap
import com.umiteam.app.R
import java.security.KeyPairGenerator
import java.security.Provider
import java.util.concurrent.Executors

// variant selects which of the merged implementations this instance acts as.
class ServiceFactory(val variant: Int) : EngineFactory, ProviderWithSummary, Provider2, InstanceProvider, ValueFilter {

    /**
     * variant is not consulted here; a null provider uses JCA's default provider search.
     */
    override fun create(algorithm: String, provider: Provider?): Any {
        if (provider == null) {
            return KeyPairGenerator.getInstance(algorithm)
        }
        return KeyPairGenerator.getInstance(algorithm, provider)
    }

    override fun provideSummary(preference: Preference): CharSequence? {
        val editTextPreference = preference as EditTextPreference
        // A null or empty text shows the not_set string.
        return if (TextUtils.isEmpty(editTextPreference.text)) editTextPreference.context.getString(R.string.not_set) else editTextPreference.text
    }

    /**
     * Every event is accepted and ignored.
     */
    override fun onEvent(code: Int, payload: Any?) {}

    /**
     * Double-checked creation; the lock is the AppSingleton class, so calls from every
     * ServiceFactory instance are serialized against each other.
     */
    fun getAppSingleton(context: Context): AppSingleton {
        // The check outside the lock skips locking once the instance exists, and the second check
        // inside keeps two racing callers from each creating one.
        val current = AppSingleton.instance
        if (current == null) {
            return synchronized(AppSingleton::class.java) {
                var existing = AppSingleton.instance
                if (existing == null) {
                    // The application context is stored, not the caller's context, so the
                    // singleton does not hold a shorter-lived context.
                    existing = AppSingleton(context.applicationContext)
                    AppSingleton.instance = existing
                }
                existing
            }
        }
        return current
    }

    override fun get(): Any {
        // Any variant not listed here gets a new SdkVersionHolder for the running SDK level.
        return when (variant) {
            3 -> {
                val service = Executors.newSingleThreadExecutor()
                checkNotNull(service)
                service
            }
            4 -> {
                // Variant 4 returns the platform's enable-notification descriptor value.
                val value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                checkNotNull(value)
                value
            }
            // Every call returns a new, separate map.
            11 -> WeakValueMap()
            14 -> {
                // Variants 14 and 16 both require HandlerModule.baseHandler to supply a
                // BaseHandler, or the cast throws.
                val handler = HandlerModule.baseHandler.get() as BaseHandler
                DelegatingHandler(handler, 11)
            }
            16 -> {
                val handler = HandlerModule.baseHandler.get() as BaseHandler
                HandlerClient(handler)
            }
            else -> SdkVersionHolder(Build.VERSION.SDK_INT)
        }
    }

    override fun test(value: Any?): Boolean {
        return when (variant) {
            // For example, an empty list fails and a one-element list passes; a non-list value
            // throws on the cast.
            15 -> (value as List<*>).size > 0
            // Only DISCONNECTED passes, so this keeps disconnect events and drops every other
            // state.
            17 -> value as ConnectionState == ConnectionState.DISCONNECTED
            else -> true
        }
    }

    override fun toString(): String {
        return when (variant) {
            // Variant 5 is the only one with a fixed name.
            5 -> "EmptyAction"
            else -> super.toString()
        }
    }

    companion object {
        /**
         * A static slot that nothing here assigns, so it stays null until other code sets it.
         */
        @JvmField
        var instance: ServiceFactory? = null
    }
}
