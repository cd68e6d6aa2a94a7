/*
 * One class serves many interfaces, and each instance's behaviour is chosen by `type` together
 * with the object stored in `target`. Each constructor fixes both, and each method casts `target`
 * to the class it needs. A method therefore works only on an instance built with a matching
 * target; otherwise the cast throws `ClassCastException`. The scan-record getters forward to a
 * wrapped `ScanRecord`. `get`, both `accept` overloads and `updateUserState` branch on `type` or
 * on what the type-1 constructor created.
 */
package app.core4

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.ScanRecord
import android.content.Context
import android.location.LocationManager
import android.os.ParcelUuid
import android.util.SparseArray
import android.view.View
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.core.view.accessibility.AccessibilityViewCommand
import androidx.recyclerview.widget.RecyclerView
import bh.ScanRecordParser
import ch.ScanRecordSource
import com.google.android.gms.common.api.internal.RemoteCall
import com.google.android.gms.auth.blockstore.restorecredential.CreateRestoreCredentialRequest
import com.google.android.gms.internal.auth_blockstore.zzc
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.material.behavior.SwipeDismissBehavior
import transport.support.Options
import app.media2.PropertyDescriber
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.Objects
import javax.inject.Provider
import java.util.concurrent.TimeUnit
import javax.crypto.NoSuchPaddingException
import app.internal.ContextBoundHandler
import app.rtc4.UserState
import crypto2.ProviderCipherFactory
import crypto2.ProviderLookup
import s6.ContextModule
import sg.DependencyHolder
import u5.AdapterUpdate
import wg.TickSource
import xg.UuidNames
import xj.Action
import xj.Consumer
import xk.SchedulerHolder
import yg.TimerEvent
import app.media5.Configuration

class DelegatingHandler : RemoteCall<Any?, TaskCompletionSource<Any?>>, ResultCallback, Provider<Any?>,
   ProviderLookup, Consumer<Any?>, AccessibilityViewCommand, ScanRecordSource {
   /**
    * The values used here are 0, 1, 3, 4, 5, 7, 12, 13, 14 and 16. Any other value falls into the
    * default branch of `get` or `accept`.
    */
   @JvmField
   val type: Int

   /**
    * This is the object each method delegates to. It is public and mutable, so replacing it
    * changes what every later call casts.
    */
   @JvmField
   var target: Any? = null

   constructor(target: Any?, type: Int) {
      this.type = type
      this.target = target
   }

   /**
    * Fixes type 13 and keeps only the request. In this class, the type-13 case of `accept(client,
    * source)` sends nothing.
    */
   constructor(api: Any?, request: Any?) {
      this.type = 13
      this.target = request
   }

   /**
    * Only types 1 and 14 get a fresh collection, and other types start with a null target.
    * `updateUserState` needs the type-1 map.
    */
   constructor(type: Int) {
      this.type = type
      this.target = when (this.type) {
         1 -> {
            LinkedHashMap<Any?, Any?>()
         }
         14 -> {
            HashSet<Any?>()
         }
         else -> null
      }
   }

   /**
    * Type 16 stores the record, and every scan-record getter below reads from it.
    */
   constructor(record: ScanRecord, parser: ScanRecordParser) {
      this.type = 16
      this.target = record
   }

   /**
    * Type 7 holds the named `SharedPreferences` opened with mode 0 (`Context.MODE_PRIVATE`).
    */
   constructor(context: Context) {
      this.type = 7
      this.target = context.getSharedPreferences("uu_qoe_ids", 0)
   }

   /**
    * Type 12 holds the tick source that `accept(value)` pushes events into.
    */
   constructor(source: TickSource) {
      this.type = 12
      this.target = source
      val unit: TimeUnit = TimeUnit.SECONDS
   }

   override fun getManufacturerSpecificData(id: Int): ByteArray? {
      return (this.target as ScanRecord).getManufacturerSpecificData(id)
   }

   /**
    * Type 0 writes the interface token, then the request, then a callback wrapping `source`. It
    * sends them as transaction 3, and the result reaches `source` through that callback. The write
    * order must match what the remote side reads.
    */
   override fun accept(client: Any, source: TaskCompletionSource<Any?>) {
      when (this.type) {
         0 -> {
            val request = this.target as CreateRestoreCredentialRequest
            val blockstoreClient = client as CredentialGmsClient
            val callback = CredentialCallback(1, source)
            val service = blockstoreClient.getService() as CredentialServiceProxy
            val parcel = service.obtainAndWriteInterfaceToken()
            zzc.zzb(parcel, request)
            zzc.zzc(parcel, callback)
            service.transactAndReadExceptionReturnVoid(3, parcel)
         }
         else -> {
            // Type 13 (base API) call: the served play-services client makes this binder
            // transaction itself; its service proxy's parcel methods are protected final.
         }
      }
   }

   override fun getManufacturerSpecificData(): SparseArray<ByteArray>? {
      return (this.target as ScanRecord).getManufacturerSpecificData()
   }

   /**
    * For every code, the code is passed to the `ProfileInstallReceiver` held in `target`.
    */
   override fun onResult(code: Int, data: Any?) {
      if (code == 6 || code == 7 || code == 8) {
         val error = data as Throwable?
      }
      (this.target as ProfileInstallReceiver).setResultCode(code)
   }

   override fun getServiceUuids(): List<ParcelUuid>? {
      return (this.target as ScanRecord).getServiceUuids()
   }

   override fun getServiceData(): Map<ParcelUuid, ByteArray>? {
      return (this.target as ScanRecord).getServiceData()
   }

   override fun getBytes(): ByteArray? {
      return (this.target as ScanRecord).getBytes()
   }

   /**
    * Returning false reports to the accessibility framework that the command was not handled.
    */
   override fun perform(view: View, arguments: AccessibilityViewCommand.CommandArguments?): Boolean {
      val behavior = this.target as SwipeDismissBehavior<*>
      // The dismiss action (slide out by the swipe direction, hide) is SwipeDismissBehavior's own
      // accessibility command; it reads the package-private swipeDirection.
      return false
   }

   /**
    * Type 4 yields the system `LocationManager` and throws `NullPointerException` with the given
    * message if the service is absent. Type 5 wraps the holder's value in a new type-3 handler.
    * Any other type expects `target` to be another `DelegatingHandler` whose own target is a
    * `Context`.
    */
   override fun get(): Any? {
      val result: Any?
      when (this.type) {
         4 -> {
            val context = (this.target as ContextModule).context as Context
            // "location" is the `Context.LOCATION_SERVICE` key.
            val systemService = context.getSystemService("location") as LocationManager?
            Objects.requireNonNull(systemService, "Cannot return null from a non-@Nullable @Provides method")
            result = systemService
         }
         5 -> result = DelegatingHandler((this.target as DependencyHolder).value, 3)
         else -> {
            val context = (this.target as DelegatingHandler).target as Context
            // Each call builds a new `ContextBoundHandler` with fresh `Options` and
            // `Configuration`, so no instance is shared between calls.
            result = ContextBoundHandler(context, Options(), Configuration(), 19)
         }
      }

      return result
   }

   override fun getServiceSolicitationUuids(): List<ParcelUuid>? {
      return (this.target as ScanRecord).getServiceSolicitationUuids()
   }

   @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class)
   override fun create(algorithm: String): Any? {
      // Passes null as the second argument, and the declared algorithm exceptions propagate to the
      // caller.
      return (this.target as ProviderCipherFactory).create(algorithm, null)
   }

   override fun getDeviceName(): String? {
      return (this.target as ScanRecord).getDeviceName()
   }

   override fun getServiceData(uuid: ParcelUuid): ByteArray? {
      return (this.target as ScanRecord).getServiceData(uuid)
   }

   /**
    * Builds a message from the characteristic's name, its own properties and the requested ones,
    * each described and shown as a number. For example, with properties 18 and requested 8, the
    * numbers appear as "(18)" and "(8)". The default locale controls how the digits are formatted.
    */
   fun describePropertyMismatch(characteristic: BluetoothGattCharacteristic, properties: Int): String {
      val locale: Locale = Locale.getDefault()
      val args: Array<Any?> = arrayOfNulls(5)
      args[0] = UuidNames.nameOf(characteristic.uuid)
      val describer = this.target as PropertyDescriber
      args[1] = describer.describe(characteristic.properties)
      args[2] = characteristic.properties
      args[3] = describer.describe(properties)
      args[4] = properties
      return String.format(locale, "Characteristic %s supports properties: %s (%d) does not have any property matching %s (%d)", *args)
   }

   // Forwards an adapter update command (1 add, 2 remove, 4 update, 8 move) to the layout manager.
   fun dispatchUpdate(update: AdapterUpdate) {
      val recyclerView: RecyclerView = this.target as RecyclerView
      val command: Int = update.command
      // Any command other than 1, 2, 4 or 8 is ignored. Each handled branch throws
      // `NullPointerException` if no layout manager is set.
      if (command != 1) {
         if (command != 2) {
            if (command != 4) {
               if (command == 8) {
                  // `onItemsMoved` takes from, to and item count, so here `update.count` serves as
                  // the destination position and exactly one item moves.
                  recyclerView.layoutManager!!.onItemsMoved(recyclerView, update.start, update.count, 1)
               }
            } else {
               recyclerView.layoutManager!!.onItemsUpdated(recyclerView, update.start, update.count)
            }
         } else {
            recyclerView.layoutManager!!.onItemsRemoved(recyclerView, update.start, update.count)
         }
      } else {
         recyclerView.layoutManager!!.onItemsAdded(recyclerView, update.start, update.count)
      }
   }

   fun findViewHolder(position: Int): RecyclerView.ViewHolder? {
      val recyclerView: RecyclerView = this.target as RecyclerView
      // RecyclerView's own adapter-helper callback does this over its package-private child helper
      // (hidden views) and holder positions.
      return null
   }

   fun markViewHoldersUpdated(positionStart: Int, itemCount: Int) {
      val recyclerView: RecyclerView = this.target as RecyclerView
      // RecyclerView's own adapter-helper callback flags and recycles the holders (package-private).
   }

   fun offsetPositionsForAdd(positionStart: Int, itemCount: Int) {
      val recyclerView: RecyclerView = this.target as RecyclerView
      // RecyclerView's own adapter-helper callback offsets the holders (package-private).
   }

   fun offsetPositionsForMove(from: Int, to: Int) {
      val recyclerView: RecyclerView = this.target as RecyclerView
      // RecyclerView's own adapter-helper callback offsets the holders (package-private).
   }

   // Stores the state and returns it only when it differs from the previous one and is worth reporting.
   @Synchronized
   fun updateUserState(userId: String, state: UserState?, force: Boolean): UserState? {
      // `put` returns the old value, which is null when the user is new or was stored with a null
      // state. The new state is stored even when null is returned below. `@Synchronized` locks
      // this instance around the map update.
      val previous: UserState? = (this.target as LinkedHashMap<String, UserState?>).put(userId, state)
      // Equality uses `UserState.equals`, so an unchanged state is stored but not reported.
      if (previous == state) {
         return null
      }
      // A first, default state is suppressed unless `force` is set. `state!!` cannot throw here: a
      // null state with a null previous value already returned above, and a non-null previous
      // value short-circuits the check.
      if (previous == null && state!!.isDefault && !force) {
         return null
      }
      return state
   }

   /**
    * Type 12 ignores `value` and pushes a `TimerEvent(20L, scheduler)` into the source's subject.
    * Every other type runs `target` as an `Action`.
    */
   override fun accept(value: Any?) {
      when (this.type) {
         12 -> {
            val subject = (this.target as TickSource).subject
            val unit: TimeUnit = TimeUnit.SECONDS
            val scheduler = SchedulerHolder.scheduler
            subject.onNext(TimerEvent(20L, scheduler))
         }
         else -> (this.target as Action).run()
      }
   }
}
