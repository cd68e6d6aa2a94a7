/*
 * Bundles several three-argument functions into one class. kind picks the body, and target is the
 * object that body works on. The small bodies forward a throwable to a callback, pass a surface
 * and two ints to StreamBase.d, unlock a mutex or release a semaphore. The default body builds a
 * QoeRuntime from an application context, a config, an optional sink and optional identity
 * defaults. It starts the shared network monitor on the first call that claims it, and gives each
 * runtime its own IO scope.
 */
package app.core2

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.view.Surface
import com.pedro.library.base.StreamBase
import app.core4.DelegatingHandler
import app.media3.ReceiverDispatcher
import app.rtc3.WhipHelper
import crypto2.SnapshotStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import qoe.AppIdentityReader
import qoe.EventSink
import qoe.InstallIdProvider
import qoe.JsonBatchWriter
import qoe.NetworkStateCallback
import qoe.QoeConfig
import qoe.QoeNetworkMonitor
import qoe.QoeNetworkState
import qoe.QoeOutboxDatabase
import qoe.QoeRuntime
import qoe.SessionIdentitySource

class ServiceFactory(
    @JvmField
    val target: Any?,
    @JvmField
    val kind: Int,
) : Function3<Any?, Any?, Any?, Any?> {

    /**
     * Builds the mutex-unlock body, kind 2, around the given lock.
     */
    constructor(lock: Mutex, request: Any?) : this(target = lock, kind = 2)

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        when (kind) {
            0 -> {
                (target as (Throwable) -> Unit).invoke(p1 as Throwable)
                return Unit
            }

            1 -> return StreamBase.d(target as StreamBase, p1 as Surface, p2 as Int, p3 as Int)
            2 -> {
                val lock = target as Mutex
                // unlock clears the holder before it releases the permit.
                lock.unlock(null)
                return Unit
            }

            3 -> {
                (target as Semaphore).release()
                return Unit
            }

            else -> {
                val context = target as Context
                val effectiveConfig = p1 as QoeConfig
                val sink = p2 as EventSink?
                val defaults = p3 as SessionIdentitySource?
                val deviceInfo = AppIdentityReader(context.applicationContext).loadAppIdentity()
                val store = DelegatingHandler(context.applicationContext)
                val idProvider = InstallIdProvider(store)
                // Hands the runtime idProvider's getInstallId as a function reference instead of
                // an id value.
                val idSource = ReceiverDispatcher(0, idProvider, InstallIdProvider::class.java, "getInstallId", "getInstallId()Ljava/lang/String;", 0, 2)
                val monitorOwnerContext = context.applicationContext
                val qoeState = JsonBatchWriter()
                val monitorContext = monitorOwnerContext.applicationContext
                // start the network monitor once per process
                if (QoeNetworkMonitor.started.compareAndSet(false, true)) {
                    // When the network-state permission or a ConnectivityManager is missing, the
                    // monitor is marked unsupported with a false state. started stays true in
                    // these cases, so later calls do not try again.
                    if (monitorContext.checkSelfPermission("android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED) {
                        QoeNetworkMonitor.supported.set(false)
                        QoeNetworkMonitor.state.set(QoeNetworkState(false))
                    } else {
                        val manager = monitorContext.getSystemService("connectivity") as? ConnectivityManager
                        if (manager == null) {
                            QoeNetworkMonitor.supported.set(false)
                            QoeNetworkMonitor.state.set(QoeNetworkState(false))
                        } else {
                            try {
                                QoeNetworkMonitor.supported.set(true)
                                // The current network and its capabilities are read before the
                                // callback is registered, so the state is set before any callback
                                // arrives.
                                QoeNetworkMonitor.currentNetwork = manager.activeNetwork
                                QoeNetworkMonitor.state.set(
                                    QoeNetworkMonitor.stateFrom(manager.getNetworkCapabilities(QoeNetworkMonitor.currentNetwork))
                                )
                                manager.registerDefaultNetworkCallback(NetworkStateCallback())
                            } catch (e: RuntimeException) {
                                QoeNetworkMonitor.started.set(false)
                                QoeNetworkMonitor.supported.set(false)
                                QoeNetworkMonitor.state.set(QoeNetworkState(false))
                                WhipHelper.logWarn("QoeNetworkMonitor", "register default network callback failed: ${e.message}")
                            }
                        }
                    }
                }
                // Each runtime gets its own new job on the IO dispatcher rather than sharing a scope.
                val job = Job()
                val scope = CoroutineScope(job + Dispatchers.IO)
                val appInfo = QoeOutboxDatabase(context.applicationContext)
                val platformInfo = SnapshotStore(context.applicationContext)
                // sink and defaults may be null and are passed to the runtime as they are.
                return QoeRuntime(effectiveConfig, deviceInfo, idSource, qoeState, scope, appInfo, platformInfo, sink, defaults)
            }
        }
    }
}
