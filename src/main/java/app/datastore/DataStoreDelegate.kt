/*
 * Builds the store lazily on the first property read from the receiver's application context, the
 * migrations the factory returns for it and the given scope. Every later read through this
 * delegate returns that same instance.
 */
package app.datastore

import android.content.Context
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class DataStoreDelegate(
    val migrationsFactory: (Context) -> List<*>,
    val scope: cm.d0_2
) : ReadOnlyProperty<Context, k2.d_2> {
    @Volatile
    var store: k2.d_2? = null

    val lock = Any()

    override fun getValue(thisRef: Context, property: KProperty<*>): k2.d_2 {
        // The volatile store is read first without the lock and checked again under it, so
        // concurrent first reads build only one instance.
        return store ?: synchronized(lock) {
            if (store == null) {
                val appContext = thisRef.applicationContext
                val migrations = migrationsFactory(appContext)
                val serializer = bg.b_2(appContext, this)
                val handler = h2.g0_2(bg.b_2(serializer, 6))
                val support = d8.f_2()
                val channel = listOf(gm.e_2(migrations, null, 3))
                val byteTask = h2.c0_2(handler, channel, support, scope)
                val innerDelegating = k2.d_2(byteTask)
                store = k2.d_2(innerDelegating)
            }
            store!!
        }
    }
}
