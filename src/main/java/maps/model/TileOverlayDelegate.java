/*
 * Wraps a remote tile overlay and delegates `equals` and `hashCode` to it. Any RemoteException is
 * rethrown as RemoteWrapperException.
 */
package maps.model;

import android.os.RemoteException;

import com.google.android.gms.internal.maps.zzn;

public final class TileOverlayDelegate {

    public final zzn delegate;

    public TileOverlayDelegate(zzn delegate) {
        // The delegate goes through a precondition helper before it is stored.
        com.google.android.gms.common.internal.g0_2.g(delegate);
        this.delegate = delegate;
    }

    @Override
    public final boolean equals(Object obj) {
        // Null and foreign types return false without a remote call.
        if (!(obj instanceof TileOverlayDelegate)) {
            return false;
        }
        try {
            return this.delegate.zzy(((TileOverlayDelegate) obj).delegate);
        } catch (RemoteException e) {
            throw new RemoteWrapperException(e);
        }
    }

    @Override
    public final int hashCode() {
        try {
            return this.delegate.zzi();
        } catch (RemoteException e) {
            throw new RemoteWrapperException(e);
        }
    }
}
