package app.core4

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.ScanRecord
import android.content.Context
import android.location.LocationManager
import android.os.ParcelUuid
import android.util.SparseArray
import android.view.View
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.recyclerview.widget.RecyclerView
import bh.ScanRecordParser
import ch.ScanRecordSource
import com.google.android.gms.common.api.internal.RemoteCall
import com.google.android.gms.internal.auth_blockstore.zza
import com.google.android.gms.internal.auth_blockstore.zzc
import com.google.android.gms.internal.base.zaa
import com.google.android.gms.internal.base.zac
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.material.behavior.SwipeDismissBehavior
import transport.support.Options
import app.media2.PropertyDescriber
import app.ui.view.ViewRegistry
import j1.ViewCommand
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.crypto.NoSuchPaddingException
import app.internal.ContextBoundHandler
import app.util.coroutines.Checks
import pb.BlockstoreRequest
import app.rtc4.UserState
import app.core4.ResultCallback
import s6.Binding
import s6.ContextModule
import sg.DependencyHolder
import t6.Provider
import crypto2.InstanceFactory
import crypto2.JceEngine
import u5.AdapterUpdate
import u5.ItemHolder
import u5.ItemLayoutParams
import va.Handler
import wg.TickSource
import xb.RemoteApi
import xb.RemoteCallback
import xb.RemoteClient
import xb.RemoteRequest
import xb.RemoteServiceProxy
import xg.UuidNames
import xj.Action
import xj.Consumer
import xk.SchedulerHolder
import yg.TimerEvent
import app.media5.Configuration

/**
 * One class serves many roles. The type chosen at construction decides which interface methods are
 * valid, and each method casts target to what it expects. Calling a method that does not belong to
 * this instance's type throws ClassCastException.
 */
class DelegatingHandler : RemoteCall<Any?, TaskCompletionSource<Any?>>, ResultCallback, Binding, Provider<Any?>,
   InstanceFactory, Handler, Consumer<Any?>, ViewCommand, ScanRecordSource {
   @JvmField
   val type: Int

   @JvmField
   var target: Any? = null

   constructor(target: Any?, type: Int) {
      this.type = type
      this.target = target
   }

   /**
    * The api argument is not kept; only the request is stored.
    */
   constructor(api: RemoteApi, request: RemoteRequest) {
      this.type = 13
      this.target = request
   }

   /**
    * Only types 1 and 14 get a fresh collection; every other type starts with a null target.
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
    * The parser is not kept. All ScanRecord accessors below need this type 16 instance.
    */
   constructor(record: ScanRecord, parser: ScanRecordParser) {
      this.type = 16
      this.target = record
   }

   constructor(context: Context) {
      this.type = 7
      this.target = context.getSharedPreferences("uu_qoe_ids", 0)
   }

   constructor(source: TickSource) {
      this.type = 12
      this.target = source
      val unit: TimeUnit = TimeUnit.SECONDS
   }

   override fun getManufacturerSpecificData(id: Int): ByteArray? {
      return (this.target as ScanRecord).getManufacturerSpecificData(id)
   }

   /**
    * The parcel is written in a fixed order for each branch: request then callback for type 0,
    * callback then request otherwise. Swapping the writes changes what the service reads.
    */
   override fun accept(client: Any?, source: TaskCompletionSource<Any?>) {
      when (this.type) {
         0 -> {
            val request = this.target as BlockstoreRequest
            val blockstoreClient = client as BlockstoreGmsClient
            val callback = BlockstoreCallback(1, source)
            val service: zza = blockstoreClient.getService() as BlockstoreServiceProxy
            val parcel = service.obtainAndWriteInterfaceToken()
            zzc.zzb(parcel, request)
            zzc.zzc(parcel, callback)
            service.transactAndReadExceptionReturnVoid(3, parcel)
         }
         else -> {
            val remoteClient = client as RemoteClient
            val callback = RemoteCallback(0, source)
            val service: zaa = remoteClient.getService() as RemoteServiceProxy
            val request = this.target as RemoteRequest
            val parcel = service.zaa()
            zac.zad(parcel, callback)
            zac.zac(parcel, request)
            service.zac(1, parcel)
         }
      }
   }

   override fun getManufacturerSpecificData(): SparseArray<ByteArray>? {
      return (this.target as ScanRecord).getManufacturerSpecificData()
   }

   /**
    * The result code is forwarded for every code; only codes 6, 7 and 8 carry a Throwable in data.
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

   override fun perform(view: View): Boolean {
      val behavior = this.target as SwipeDismissBehavior<*>
      // Returns false and leaves the view untouched unless the behavior accepts it. When accepted,
      // the view is shifted one full width and hidden.
      if (behavior.r(view)) {
         ViewRegistry.views
         val isRtl = view.layoutDirection == 1
         val direction = behavior.d
         // Slide the view out towards its swipe direction, mirrored for right-to-left layouts.
         if (direction == 0 && isRtl || direction == 1 && !isRtl) {
            view.offsetLeftAndRight(-view.width)
         } else {
            view.offsetLeftAndRight(view.width)
         }
         view.alpha = 0.0f
         return true
      }
      return false
   }

   /**
    * Type 4 needs a ContextModule target and fails fast if there is no location service. Type 5
    * wraps a DependencyHolder value. Any other type needs a DelegatingProvider whose target is a
    * Context.
    */
   override fun get(): Any? {
      val result: Any?
      when (this.type) {
         4 -> {
            val context = (this.target as ContextModule).context as Context
            val systemService = context.getSystemService("location") as LocationManager?
            Checks.checkNotNull(systemService)
            result = systemService
         }
         5 -> result = DelegatingProvider((this.target as DependencyHolder).value, 3)
         else -> {
            val context = (this.target as DelegatingProvider).target as Context
            result = ContextBoundHandler(context, Options(), Configuration(), 19)
         }
      }

      return result
   }

   override fun getServiceSolicitationUuids(): List<ParcelUuid>? {
      return (this.target as ScanRecord).getServiceSolicitationUuids()
   }

   @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class)
   override fun getInstance(algorithm: String): Any? {
      return (this.target as JceEngine).getInstance(algorithm, null)
   }

   override fun getDeviceName(): String? {
      return (this.target as ScanRecord).getDeviceName()
   }

   override fun getServiceData(uuid: ParcelUuid): ByteArray? {
      return (this.target as ScanRecord).getServiceData(uuid)
   }

   fun describePropertyMismatch(characteristic: BluetoothGattCharacteristic, properties: Int): String {
      val locale: Locale = Locale.getDefault()
      val args: Array<Any?> = arrayOfNulls(5)
      args[0] = UuidNames.nameOf(characteristic.uuid)
      val describer = this.target as PropertyDescriber
      args[1] = describer.describe(characteristic.properties)
      args[2] = characteristic.properties
      args[3] = describer.describe(properties)
      args[4] = properties
      // Numbers are formatted with the default locale. The raw property bits appear in parentheses
      // after their description.
      return String.format(locale, "Characteristic %s supports properties: %s (%d) does not have any property matching %s (%d)", *args)
   }

   // Forwards an adapter update command (1 add, 2 remove, 4 update, 8 move) to the layout manager.
   fun dispatchUpdate(update: AdapterUpdate) {
      val recyclerView: RecyclerView = this.target as RecyclerView
      val command: Int = update.command
      // Commands other than 1, 2, 4 and 8 are ignored.
      if (command != 1) {
         if (command != 2) {
            if (command != 4) {
               if (command == 8) {
                  recyclerView.m_2.onItemsMoved(update.start, update.count)
               }
            } else {
               recyclerView.m_2.onItemsUpdated(recyclerView, update.start, update.count)
            }
         } else {
            recyclerView.m_2.onItemsRemoved(update.start, update.count)
         }
      } else {
         recyclerView.m_2.onItemsAdded(update.start, update.count)
      }
   }

   fun findViewHolder(position: Int): ItemHolder? {
      val recyclerView: RecyclerView = this.target as RecyclerView
      val childCount: Int = recyclerView.f.childCount()
      var found: ItemHolder? = null

      for (index in 0 until childCount) {
         val holder: ItemHolder? = RecyclerView.M(recyclerView.f.childAt(index))
         // A match whose view is visible ends the search. A hidden match is only kept while the
         // loop looks for a visible one.
         if (holder != null && !holder.isRemoved() && holder.position == position) {
            if (!(recyclerView.f.hiddenViews as ArrayList<*>).contains(holder.itemView)) {
               found = holder
               break
            }
            found = holder
         }
      }

      if (found == null) {
         return null
      }
      // A match found only among hidden views is still reported as absent.
      if ((recyclerView.f.hiddenViews as ArrayList<*>).contains(found.itemView)) {
         RecyclerView.V0
         return null
      }
      return found
   }

   fun markViewHoldersUpdated(positionStart: Int, itemCount: Int) {
      val recyclerView: RecyclerView = this.target as RecyclerView
      val childCount: Int = recyclerView.f.childCount()
      // The range is half-open. Start 3 with count 2 marks positions 3 and 4 only.
      val end: Int = itemCount + positionStart

      for (index in 0 until childCount) {
         val view: View = recyclerView.f.childAt(index)
         val holder: ItemHolder? = RecyclerView.M(view)
         if (holder != null && !holder.shouldIgnore()) {
            val position = holder.position
            if (position >= positionStart && position < end) {
               // Flags 2 and 1024 mark the holder as needing a full rebind.
               holder.addFlags(2)
               holder.addFlags(1024)
               (view.layoutParams as ItemLayoutParams).insetsDirty = true
            }
         }
      }

      val recycler = recyclerView.c
      val cachedViews = recycler.cachedViews

      // Walks from the end so that removing an entry while recycling leaves the lower indices
      // valid.
      for (index in cachedViews.size - 1 downTo 0) {
         val holder = cachedViews[index] as ItemHolder?
         if (holder != null) {
            val position = holder.position
            if (position >= positionStart && position < end) {
               holder.addFlags(2)
               recycler.recycleCachedViewAt(index)
            }
         }
      }

      recyclerView.E0 = true
   }

   fun offsetPositionsForAdd(positionStart: Int, itemCount: Int) {
      val recyclerView: RecyclerView = this.target as RecyclerView
      val childCount: Int = recyclerView.f.childCount()

      for (index in 0 until childCount) {
         val holder: ItemHolder? = RecyclerView.M(recyclerView.f.childAt(index))
         // Holders at or after positionStart move by itemCount. Adding 2 at 5 turns position 7
         // into 9 and leaves 4 alone.
         if (holder != null && !holder.shouldIgnore() && holder.position >= positionStart) {
            if (RecyclerView.W0) {
               holder.toString()
            }

            holder.offsetPosition(itemCount, false)
            recyclerView.A0.structureChanged = true
         }
      }

      val cachedViews = recyclerView.c.cachedViews
      val size: Int = cachedViews.size

      for (index in 0 until size) {
         val holder = cachedViews[index] as ItemHolder?
         if (holder != null && holder.position >= positionStart) {
            if (RecyclerView.W0) {
               holder.toString()
            }

            holder.offsetPosition(itemCount, false)
         }
      }

      recyclerView.requestLayout()
      recyclerView.D0 = true
   }

   fun offsetPositionsForMove(from: Int, to: Int) {
      val recyclerView: RecyclerView = this.target as RecyclerView
      val childCount: Int = recyclerView.f.childCount()
      val start: Int
      val end: Int
      val delta: Int
      // Both ends are inclusive. Moving 2 to 5 puts holder 2 at 5 and shifts 3..5 down to 2..4.
      // Moving 5 to 2 puts holder 5 at 2 and shifts 2..4 up to 3..5.
      if (from < to) {
         start = from
         end = to
         delta = -1
      } else {
         end = from
         start = to
         delta = 1
      }

      for (index in 0 until childCount) {
         val holder: ItemHolder? = RecyclerView.M(recyclerView.f.childAt(index))
         if (holder != null) {
            val position = holder.position
            if (position >= start && position <= end) {
               if (RecyclerView.W0) {
                  holder.toString()
               }

               if (holder.position == from) {
                  holder.offsetPosition(to - from, false)
               } else {
                  holder.offsetPosition(delta, false)
               }

               recyclerView.A0.structureChanged = true
            }
         }
      }

      val cachedViews = recyclerView.c.cachedViews
      val cachedStart: Int
      val cachedEnd: Int
      var cachedDelta = -1
      if (from < to) {
         cachedStart = from
         cachedEnd = to
      } else {
         cachedEnd = from
         cachedStart = to
         cachedDelta = 1
      }
      val size: Int = cachedViews.size

      for (index in 0 until size) {
         val holder = cachedViews[index] as ItemHolder?
         if (holder != null) {
            val position = holder.position
            if (position >= cachedStart && position <= cachedEnd) {
               if (position == from) {
                  holder.offsetPosition(to - from, false)
               } else {
                  holder.offsetPosition(cachedDelta, false)
               }

               if (RecyclerView.W0) {
                  holder.toString()
               }
            }
         }
      }

      recyclerView.requestLayout()
      recyclerView.D0 = true
   }

   // Stores the state and returns it only when it differs from the previous one and is worth reporting.
   @Synchronized
   fun updateUserState(userId: String, state: UserState?, force: Boolean): UserState? {
      // The new state is stored even when null is returned.
      val previous: UserState? = (this.target as LinkedHashMap<String, UserState?>).put(userId, state)
      if (previous == state) {
         return null
      }
      // State cannot be null here, because a null state with no previous entry already returned as
      // equal. A first-time default state is suppressed unless forced.
      if (previous == null && state!!.isDefault && !force) {
         return null
      }
      return state
   }

   /**
    * The value argument is ignored. Type 12 pushes a new TimerEvent, and any other type needs an
    * Action target.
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
