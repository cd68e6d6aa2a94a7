package ipc

import android.os.IBinder

/** Turns a binder read from a parcel into a [BinderInterface], the way an AIDL stub's asInterface does. */
object BinderInterfaceStub {
    /** Guess: the interface descriptor is not shown by any caller. */
    const val DESCRIPTOR = "ipc.BinderInterface"

    /** Null for a null binder; the local object when the binder lives in this process, else a proxy around it. */
    @JvmStatic
    fun asInterface(binder: IBinder?): BinderInterface? {
        if (binder == null) return null
        val local = binder.queryLocalInterface(DESCRIPTOR)
        if (local is BinderInterface) return local
        return Proxy(binder)
    }

    /** A remote [BinderInterface]: it only hands back the binder it wraps. */
    class Proxy(val remote: IBinder) : BinderInterface {
        override fun asBinder(): IBinder = remote
    }
}
