package app.core2

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.view.Surface
import com.pedro.library.base.StreamBase
import handlers.ThrowableHandler
import logging.Logs
import platform.PlatformInfo
import qoe.AppInfoProvider
import qoe.DefaultNetworkCallback
import qoe.DeviceInfoReader
import qoe.EffectiveConfig
import qoe.IdProvider
import qoe.NetworkSnapshot
import qoe.QoeDefaults
import qoe.QoeNetworkMonitor
import qoe.QoeSession
import qoe.QoeSink
import qoe.QoeState
import scheduling.IoDispatcher
import storage.KeyValueStore
import sync.GuardLock
import sync.LockRequest
import sync.PermitPool

class ServiceFactory(
    @JvmField
    val target: Any?,
    @JvmField
    val kind: Int,
) : Function3<Any?, Any?, Any?, Any?> {

    /**
     * Builds the kind 2 action, which releases lock.
     */
    constructor(lock: GuardLock, request: LockRequest) : this(lock, 2)

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        when (kind) {
            0 -> {
                (target as ThrowableHandler).invoke(p1 as Throwable)
                return Unit
            }

            1 -> return StreamBase.d(target as StreamBase, p1 as Surface, p2 as Int, p3 as Int)
            2 -> {
                val lock = target as GuardLock
                // The holder is cleared before release.
                GuardLock.holderUpdater.set(lock, null)
                lock.release(null)
                return Unit
            }

            3 -> {
                (target as PermitPool).release()
                return Unit
            }

            else -> {
                val context = target as Context
                val effectiveConfig = p1 as EffectiveConfig
                val sink = p2 as QoeSink
                val defaults = p3 as QoeDefaults
                // Only the application context is kept, so the session does not hold the caller's
                // context.
                val deviceInfo = DeviceInfoReader(context.applicationContext).read()
                val store = KeyValueStore(context.applicationContext)
                val idProvider = IdProvider(store)
                val idSource = idProvider::getOrCreate
                val monitorOwnerContext = context.applicationContext
                val qoeState = QoeState()
                val monitorContext = monitorOwnerContext.applicationContext
                // start the network monitor once per process
                if (QoeNetworkMonitor.started.compareAndSet(false, true)) {
                    // Without network-state permission the monitor is marked unsupported and given
                    // a NetworkSnapshot(false).
                    if (monitorContext.checkSelfPermission("android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED) {
                        QoeNetworkMonitor.supported.set(false)
                        QoeNetworkMonitor.snapshot.set(NetworkSnapshot(false))
                    } else {
                        // A missing ConnectivityManager is handled the same way as a missing
                        // permission.
                        val manager = monitorContext.getSystemService("connectivity") as? ConnectivityManager
                        if (manager == null) {
                            QoeNetworkMonitor.supported.set(false)
                            QoeNetworkMonitor.snapshot.set(NetworkSnapshot(false))
                        } else {
                            try {
                                QoeNetworkMonitor.supported.set(true)
                                // The first snapshot is taken before the callback is registered,
                                // so the snapshot is set before any callback can arrive.
                                QoeNetworkMonitor.activeNetwork = manager.activeNetwork
                                QoeNetworkMonitor.snapshot.set(
                                    QoeNetworkMonitor.snapshotOf(manager.getNetworkCapabilities(QoeNetworkMonitor.activeNetwork))
                                )
                                manager.registerDefaultNetworkCallback(DefaultNetworkCallback())
                            } catch (e: RuntimeException) {
                                QoeNetworkMonitor.started.set(false)
                                QoeNetworkMonitor.supported.set(false)
                                QoeNetworkMonitor.snapshot.set(NetworkSnapshot(false))
                                Logs.log("register default network callback failed: ", e.message, "QoeNetworkMonitor")
                            }
                        }
                    }
                }
                // Each session gets its own new job on IoDispatcher rather than sharing a scope.
                val job = CoroutineHelpers.newJob()
                val scope = CoroutineHelpers.scopeOf(job + IoDispatcher)
                val appInfo = AppInfoProvider(context.applicationContext)
                val platformInfo = PlatformInfo(context.applicationContext, 1)
                return QoeSession(effectiveConfig, deviceInfo, idSource, qoeState, scope, appInfo, platformInfo, sink, defaults)
            }
        }
    }
}
