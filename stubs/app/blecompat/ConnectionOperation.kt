// Stand-in for a class of RxAndroidBle's dependency graph (bundled by flutter_reactive_ble, which no registry serves), under the name the merged app.internal.MultiHolder gives it; its real name is not known.
package app.blecompat

import app.connection.ConnectionStateRelay
import app.scheduling.SchedulingModule

/** The connect operation with its state relay, settings and scheduling. */
class ConnectionOperation(
    @JvmField val stateRelay: ConnectionStateRelay,
    @JvmField val settings: ConnectionSettings,
    @JvmField val scheduling: SchedulingModule,
)
