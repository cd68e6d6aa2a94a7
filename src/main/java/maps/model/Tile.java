/*
 * Immutable tile of pixel data with width and height, written to a Parcel as fields 2 to 4.
 */
package maps.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.crypto.tink.shaded.protobuf.p1_2;

import creators.ModelCreatorFactory;

import parcel.ParcelableBase;

public final class Tile extends ParcelableBase {

    public static final Parcelable.Creator<Tile> CREATOR = new ModelCreatorFactory(19);
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        // The array reference is stored as given, not copied.
        this.data = data;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = p1_2.J(20293, parcel);
        p1_2.I(parcel, 2, 4);
        parcel.writeInt(this.width);
        p1_2.I(parcel, 3, 4);
        parcel.writeInt(this.height);
        // The byte array is written as field 4 after the two 4-byte dimensions.
        p1_2.t(parcel, 4, this.data, false);
        p1_2.K(header, parcel);
    }
}
