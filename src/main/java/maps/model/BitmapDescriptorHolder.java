/*
 * Holds a remote handle for a bitmap descriptor, running it through a precondition helper before
 * storing it.
 */
package maps.model;

import binder.RemoteHandle;

public final class BitmapDescriptorHolder {

    public final RemoteHandle remoteObject;

    public BitmapDescriptorHolder(RemoteHandle remoteHandle) {
        com.google.android.gms.common.internal.g0_2.g(remoteHandle);
        this.remoteObject = remoteHandle;
    }
}
