/*
 * A name and an int id with a version, written to a Parcel in a fixed order.
 */
package parcel.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.crypto.tink.shaded.protobuf.p1_2;

import maps.model.ParcelableCreatorFactory;

import parcels.BaseParcelable;

public final class ParcelableEntry extends BaseParcelable {

    public static final Parcelable.Creator<ParcelableEntry> CREATOR = new ParcelableCreatorFactory(21);

    public final String name;
    public final int id;
    public final int version;

    /**
     * Defaults the version to 1.
     */
    public ParcelableEntry(String mkey, int mval) {
        this(1, mkey, mval);
    }

    public ParcelableEntry(int mver, String mkey, int mval) {
        this.version = mver;
        this.name = mkey;
        this.id = mval;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // Writes the version, the name and the id in that order, passing 1, 2 and 3 to the p1_2
        // calls in turn. The position J returns is passed to K after the last write.
        int headerPosition = p1_2.J(20293, parcel);
        p1_2.I(parcel, 1, 4);
        parcel.writeInt(this.version);
        p1_2.C(parcel, 2, this.name, false);
        p1_2.I(parcel, 3, 4);
        parcel.writeInt(this.id);
        p1_2.K(headerPosition, parcel);
    }
}
