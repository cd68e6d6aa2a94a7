/*
 * Wraps a remote object and delegates equality and hashing to it, so each call crosses the binder.
 * A RemoteException is rethrown wrapped in RemoteWrapperException.
 */
package maps.model;

import android.os.RemoteException;

import com.google.android.gms.internal.maps.zzaw;

public final class RemoteObjectWrapper {

    public final zzaw delegate;

    public RemoteObjectWrapper(zzaw delegate) {
        this.delegate = delegate;
    }

    @Override
    public final boolean equals(Object obj) {
        // Null and non-wrapper arguments return false without any remote call.
        if (!(obj instanceof RemoteObjectWrapper)) {
            return false;
        }
        try {
            // Equality is decided by the remote side from the two delegates.
            return this.delegate.zzn(((RemoteObjectWrapper) obj).delegate);
        } catch (RemoteException e) {
            throw new RemoteWrapperException(e);
        }
    }

    @Override
    public final int hashCode() {
        try {
            return this.delegate.zzf();
        } catch (RemoteException e) {
            throw new RemoteWrapperException(e);
        }
    }
}
