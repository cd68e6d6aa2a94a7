/*
 * Parcelable holder for a remote handle. It is built from a binder that is wrapped into a handle,
 * and writes that handle's binder back out as field 2, so the object round-trips through its
 * binder.
 */
package maps.model;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import binder.RemoteHandleStub;

import com.google.crypto.tink.shaded.protobuf.p1_2;

import parcel.ParcelableBase;

public final class TileProviderParcel extends ParcelableBase {

    public static final Parcelable.Creator<TileProviderParcel> CREATOR = new ParcelableCreatorFactory(5);

    public final BitmapDescriptorHolder descriptor;

    public TileProviderParcel(IBinder iBinder) {
        // The raw binder is first turned into a handle interface, which the holder then validates.
        this.descriptor = new BitmapDescriptorHolder(RemoteHandleStub.asInterface(iBinder));
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = p1_2.J(20293, parcel);
        p1_2.x(parcel, 2, this.descriptor.remoteObject.asBinder());
        p1_2.K(header, parcel);
    }
}
