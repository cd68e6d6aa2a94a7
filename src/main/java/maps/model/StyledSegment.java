/*
 * A polyline segment length paired with the stroke style applied over it, serialized as fields 2
 * and 3.
 */
package maps.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.crypto.tink.shaded.protobuf.p1_2;

import creators.ModelCreatorFactory;

import parcel.ParcelableBase;

public final class StyledSegment extends ParcelableBase {
    public static final Parcelable.Creator<StyledSegment> CREATOR = new ModelCreatorFactory(18);
    public final double length;
    public final StrokeStyle style;

    public StyledSegment(StrokeStyle style, double length) {
        // Length must be strictly positive: 0.0 or -1.0 throws, while 2.5 is accepted.
        if (length <= 0.0) {
            throw new IllegalArgumentException("A style must be applied to some segments on a polyline.");
        }
        this.style = style;
        this.length = length;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = p1_2.J(20293, parcel);
        // The style is written as a nested parcelable, then the length as an 8-byte double.
        p1_2.B(parcel, 2, this.style, flags, false);
        p1_2.I(parcel, 3, 8);
        parcel.writeDouble(this.length);
        p1_2.K(header, parcel);
    }
}
