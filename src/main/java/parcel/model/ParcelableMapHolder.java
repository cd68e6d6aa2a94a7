/*
 * Wraps a NameIdMap with a version so that the map can be written into a Parcel as a nested value.
 */
package parcel.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.crypto.tink.shaded.protobuf.p1_2;

import maps.model.ParcelableCreatorFactory;

import parcels.BaseParcelable;

public final class ParcelableMapHolder extends BaseParcelable {

    public static final Parcelable.Creator<ParcelableMapHolder> CREATOR = new ParcelableCreatorFactory(19);

    public final NameIdMap map;

    public final int version;

    /**
     * Defaults the version to 1.
     */
    public ParcelableMapHolder(NameIdMap nmap) {
        this(1, nmap);
    }

    public ParcelableMapHolder(int i, NameIdMap nmap) {
        this.version = i;
        this.map = nmap;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int headerPosition = p1_2.J(20293, parcel);
        p1_2.I(parcel, 1, 4);
        parcel.writeInt(this.version);
        // The map is written after the version, and the caller's flags i are passed on unchanged.
        p1_2.B(parcel, 2, map, i, false);
        p1_2.K(headerPosition, parcel);
    }
}
