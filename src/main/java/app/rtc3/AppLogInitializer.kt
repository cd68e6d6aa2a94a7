/*
 * Sets up logging and activity tracking from a context, and each step can run again on later calls
 * without duplicating work. ForegroundCallbacks is registered once per process through a
 * compare-and-set flag. LocalLogStore is set up once under its lock, which also deletes the files
 * in this session's export directory that ExportFileFilter accepts. The configured level is then
 * mapped onto the RTMP and ijk player levels, and the native log listeners and PedroLog sink are
 * cleared. Finally the application context is stored in WebrtcSdk, an ActivityTracker is
 * registered once, and a task is queued on the SDK's scheduler when a proxy address is set.
 */
package app.rtc3

import android.app.Application
import android.content.Context
import android.os.Build
import app.audio2.ForegroundCallbacks
import app.audio2.SessionRegistry
import com.pedro.common.logging.PedroLog
import com.pedro.rtmp.utils.RtmpLog
import proxy.ProxyConfig
import tasks.InvokeRunnable
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import java.io.File
import java.util.concurrent.ScheduledExecutorService
import java.util.regex.Pattern

/**
 * Always read through minOf(…, 5). The values 1 to 4 select DEBUG to ERROR, and 5 or more selects
 * OFF, so with 5 the init message is skipped and both libraries get their quietest levels.
 */
internal const val CONFIGURED_LOG_LEVEL = 5

internal val logInitFlags: Int = 0

private val identifierPattern: Pattern = Pattern.compile("[A-Za-z0-9_.-]{1,128}")

/**
 * Gives the RtmpLog.setLevel scale, 0 for DEBUG up to 4 for OFF. For example, the default OFF
 * becomes 4.
 */
internal val QuadDoubleBRecord.rtmpLevel: Int
    get() = when (this) {
        QuadDoubleBRecord.DEBUG -> 0
        QuadDoubleBRecord.INFO -> 1
        QuadDoubleBRecord.WARNING -> 2
        QuadDoubleBRecord.ERROR -> 3
        QuadDoubleBRecord.OFF -> 4
    }

internal fun initLogging(context: Context) {
    context.applicationContext
    val trackedApplication = context.applicationContext as? Application
    // The flag is only tested when the context gives an Application. A call with a plain context
    // therefore leaves it false, and a later call can still register.
    if (trackedApplication != null && SessionRegistry.started.compareAndSet(false, true)) {
        trackedApplication.registerActivityLifecycleCallbacks(ForegroundCallbacks())
    }

    // The check outside the lock skips locking once the store is set. The recheck inside the lock
    // ensures only one caller initializes, and callers that lose the race get false.
    if (LocalLogStore.appContext == null) {
        val initialized = synchronized(LocalLogStore.lock) {
            if (LocalLogStore.appContext != null) return@synchronized false
            val appContext = context.applicationContext
            LocalLogStore.appContext = appContext
            val sessionDir = LocalLogStore.sessionDirName(appContext!!)
            // Drop exports left over from earlier sessions.
            File(appContext.cacheDir, "uu/exports/$sessionDir").listFiles(ExportFileFilter())?.forEach { file ->
                runCatching { file.delete() }
            }
            true
        }
        if (initialized) {
            val storeContext = LocalLogStore.appContext
            // Logs only at level 2 or lower. With the configured 5, minOf gives 5, so nothing is
            // written.
            if (storeContext != null && minOf(CONFIGURED_LOG_LEVEL, 5) <= 2) {
                WhipHelper.logInfo(
                    "UUManager",
                    "local log initialized sdk=2.1.3-beta1 channel=uu package=" + storeContext.packageName +
                        " android=" + Build.VERSION.SDK_INT +
                        " device=" + Build.MANUFACTURER + "/" + Build.MODEL
                )
            }
        }
    }

    val effectiveLevel = minOf(CONFIGURED_LOG_LEVEL, 5)
    // Worked case: an effective level of 5 fails every bound and gives OFF. That sends 4 to
    // RtmpLog and 3 to the ijk player.
    val logLevel = when {
        effectiveLevel <= 1 -> QuadDoubleBRecord.DEBUG
        effectiveLevel <= 2 -> QuadDoubleBRecord.INFO
        effectiveLevel <= 3 -> QuadDoubleBRecord.WARNING
        effectiveLevel <= 4 -> QuadDoubleBRecord.ERROR
        else -> QuadDoubleBRecord.OFF
    }
    RtmpLog.setLevel(logLevel.rtmpLevel)
    // Wrapped so that an exception from the native player call does not stop the rest of the
    // setup.
    runCatching {
        IjkMediaPlayer.native_setLogLevel(
            when (logLevel) {
                QuadDoubleBRecord.DEBUG -> 8
                QuadDoubleBRecord.INFO -> 6
                QuadDoubleBRecord.WARNING -> 5
                QuadDoubleBRecord.ERROR -> 4
                QuadDoubleBRecord.OFF -> 3
            }
        )
    }
    runCatching {
        IjkMediaPlayer.setNativeLogListener(null, 8)
    }
    PedroLog.setSink(null)
    runCatching {
        IjkMediaPlayer.setNativeLogListener(null, 8)
    }

    // The context is stored on every call, but the ActivityTracker is registered only while
    // lifecycleCallbacks is null. The same lock returns the SDK, so those steps do not interleave
    // with other holders of that lock.
    val reportClient = synchronized(WebrtcSdk.lock) {
        WebrtcSdk.appContext = context.applicationContext
        val appContext = context.applicationContext
        if (WebrtcSdk.lifecycleCallbacks == null) {
            val application = appContext as? Application
            if (application != null) {
                val callbacks = ActivityTracker()
                application.registerActivityLifecycleCallbacks(callbacks)
                WebrtcSdk.lifecycleCallbacks = callbacks
            }
        }
        WebrtcSdk.getSdk()
    }
    val presetValue = ProxyConfig.address.trim()
    // Nothing is queued for a blank address. Otherwise the work is wrapped in InvokeRunnable and
    // handed to the scheduler's executor.
    if (presetValue.isNotEmpty()) {
        val holder = reportClient.scheduler
        val task = com.pedro.library.base.h_2(20, reportClient, presetValue)
        (holder.executor as ScheduledExecutorService).execute(InvokeRunnable(holder, task, 7))
    }
}
