package ipc

import android.os.IInterface

/** A binder interface that s0_2.e reads from a parcel as a strong binder. */
interface BinderInterface : IInterface
