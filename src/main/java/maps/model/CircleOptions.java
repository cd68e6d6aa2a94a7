/*
 * Holds circle drawing settings and writes them to a Parcel as numbered fields, 2 through 10. Any
 * reader must use the same field ids and sizes.
 */
package maps.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.crypto.tink.shaded.protobuf.p1_2;

import creators.ModelCreatorFactory;

import java.util.ArrayList;

import parcel.ParcelableBase;

public final class CircleOptions extends ParcelableBase {

    public static final Parcelable.Creator<CircleOptions> CREATOR = new ModelCreatorFactory(23);
    public LatLng center;
    public boolean clickable;
    public ArrayList holes;
    public int fillColor;
    public float strokeWidth;
    public int strokeColor;
    public double radius;
    public float zIndex;
    public boolean visible;

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // `J` opens the object and returns a position that `K` uses at the end to close it; every
        // field write must fall between the two calls.
        int header = p1_2.J(20293, parcel);
        p1_2.B(parcel, 2, this.center, flags, false);
        double radiusValue = this.radius;
        // Each primitive field is written as an `I(field id, byte size)` header followed by the
        // value: 8 bytes for the double radius, 4 for each float or int.
        p1_2.I(parcel, 3, 8);
        parcel.writeDouble(radiusValue);
        float strokeWidthValue = this.strokeWidth;
        p1_2.I(parcel, 4, 4);
        parcel.writeFloat(strokeWidthValue);
        int strokeColorValue = this.strokeColor;
        p1_2.I(parcel, 5, 4);
        parcel.writeInt(strokeColorValue);
        int fillColorValue = this.fillColor;
        p1_2.I(parcel, 6, 4);
        parcel.writeInt(fillColorValue);
        float zIndexValue = this.zIndex;
        p1_2.I(parcel, 7, 4);
        parcel.writeFloat(zIndexValue);
        boolean isVisible = this.visible;
        p1_2.I(parcel, 8, 4);
        // Booleans are written as an int, 1 or 0, so they take 4 bytes like the other int fields.
        parcel.writeInt(isVisible ? 1 : 0);
        boolean isClickable = this.clickable;
        p1_2.I(parcel, 9, 4);
        parcel.writeInt(isClickable ? 1 : 0);
        // The holes list is field 10, the last one written before the object is closed.
        p1_2.G(parcel, 10, this.holes, false);
        p1_2.K(header, parcel);
    }
}
