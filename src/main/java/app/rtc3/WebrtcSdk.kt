/*
 * Holds a process-wide ConfigClient, built lazily, along with the foreground bookkeeping that
 * ActivityTracker updates. getSdk uses double-checked locking on lock over the volatile
 * sdkInstance, so appContext must be set first or requireNotNull throws. Listeners registered here
 * are copied into the client when it is built. dispatchPending schedules a ConfigUpdateTask on the
 * client's executor, and does nothing when no client has been built yet.
 */
package app.rtc3

import android.content.Context
import android.os.Build
import app.ui.util.DispatcherHolder
import qoe.InstallIdProvider
import app.core4.DelegatingHandler
import app.scheduling.TaskScheduler
import tasks.InvokeRunnable
import com.pedro.library.base.h_2
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledExecutorService

object WebrtcSdk {

    val lock = Any()
    @Volatile var sdkInstance: ConfigClient? = null
    @Volatile var appContext: Context? = null
    /**
     * Copy-on-write, so getSdk can iterate it while other threads register listeners.
     */
    val listeners = CopyOnWriteArrayList<() -> Unit>()
    var lifecycleCallbacks: ActivityTracker? = null
    /**
     * Guarded by lock and written only by ActivityTracker.
     */
    var startedActivityCount = 0
    val WHITESPACE = Regex("\\s+")

    @JvmStatic
    fun dispatchPending() {
        val sdk = sdkInstance
        if (sdk != null) {
            val scheduler = sdk.scheduler
            val task = ConfigUpdateTask(sdk, 0)
            (scheduler.executor as ScheduledExecutorService).execute(InvokeRunnable(scheduler, task, 7))
        }
    }

    fun getSdk(): ConfigClient {
        sdkInstance?.let { return it }
        synchronized(lock) {
            sdkInstance?.let { return it }
            val ctx = requireNotNull(appContext)
            val delegate = InstallIdProvider(DelegatingHandler(ctx))
            val scheduler = TaskScheduler(23)
            val httpClient = DispatcherHolder(ctx, 25)
            val configFetcher = HttpFetcher()
            val soc = try {
                // SOC_MODEL exists only from API 31; older devices, and any exception thrown, give
                // an empty string.
                if (Build.VERSION.SDK_INT >= 31) sanitizeDeviceValue(Build.SOC_MODEL) else ""
            } catch (e: Throwable) {
                ""
            }
            val sdk = ConfigClient(
                scheduler,
                httpClient,
                configFetcher,
                delegate::getOrCreate,
                h_2(19, ctx, delegate),
                sanitizeDeviceValue(Build.MODEL),
                soc,
                sanitizeDeviceValue(Build.VERSION.RELEASE),
                MainHandlerHolder()::post,
            )
            // addIfAbsent keeps a listener from being added twice.
            for (listener in listeners) sdk.listeners.addIfAbsent(listener)
            sdkInstance = sdk
            return sdk
        }
    }
    fun urlEncode(value: String): String {
        return URLEncoder.encode(value, "UTF-8")
    }

    fun sanitizeDeviceValue(value: String?): String {
        // Whitespace runs collapse, so "  a   b " becomes "a b". The placeholders unknown, n/a and
        // none, in any case, become empty; any other value is cut to 128 characters.
        val normalized = WHITESPACE.replace(value.orEmpty().trim(), " ")
        if (normalized.isEmpty()) return ""
        return if (normalized.equals("unknown", true) || normalized.equals("n/a", true) || normalized.equals("none", true)) "" else normalized.take(128)
    }
}
