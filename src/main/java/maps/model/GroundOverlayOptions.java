/*
 * Ground overlay settings, written to a Parcel as fields 2 to 6.
 */
package maps.model;

import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.maps.zzaz;
import com.google.crypto.tink.shaded.protobuf.p1_2;

import creators.ModelCreatorFactory;

import parcel.ParcelableBase;

public final class GroundOverlayOptions extends ParcelableBase {

    public static final Parcelable.Creator<GroundOverlayOptions> CREATOR = new ModelCreatorFactory(20);

    public zzaz bitmapDescriptor;
    public float bearing;
    public boolean clickable;
    public float transparency;
    public boolean visible;

    /**
     * The no-argument constructor makes the overlay visible and clickable, with transparency 0.
     */
    public GroundOverlayOptions() {
        this.visible = true;
        this.clickable = true;
        this.transparency = 0.0f;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = p1_2.J(20293, parcel);
        IInterface iInterface = this.bitmapDescriptor;
        // The descriptor is sent as its binder, or as null when none is set.
        p1_2.x(parcel, 2, iInterface == null ? null : iInterface.asBinder());
        boolean isVisible = this.visible;
        p1_2.I(parcel, 3, 4);
        // Booleans go out as the int 1 or 0 under a 4-byte header.
        parcel.writeInt(isVisible ? 1 : 0);
        float bearingValue = this.bearing;
        p1_2.I(parcel, 4, 4);
        parcel.writeFloat(bearingValue);
        boolean isClickable = this.clickable;
        p1_2.I(parcel, 5, 4);
        parcel.writeInt(isClickable ? 1 : 0);
        float transparencyValue = this.transparency;
        p1_2.I(parcel, 6, 4);
        parcel.writeFloat(transparencyValue);
        p1_2.K(header, parcel);
    }

    /**
     * This constructor sets nothing, so `visible` and `clickable` stay false and every number
     * stays 0, unlike the no-argument constructor.
     */
    public GroundOverlayOptions(int i) {
    }
}
