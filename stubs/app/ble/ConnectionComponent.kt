// Stand-in for a class of RxAndroidBle's dependency graph (bundled by flutter_reactive_ble, which no registry serves), under the name the merged app.internal.MultiHolder gives it; its real name is not known.
package app.ble

import app.dispatch2.TaskFactory
import app.provide.LazyProvider
import app.reactive.WorkScheduler

/** The objects of one connection: its task factory, lazy provider and scheduler. */
class ConnectionComponent(
    @JvmField val taskFactory: TaskFactory,
    @JvmField val provider: LazyProvider,
    @JvmField val scheduler: WorkScheduler,
)
