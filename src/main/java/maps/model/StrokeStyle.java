/*
 * Immutable stroke description: width, start and end colors, visibility and an optional texture.
 * It is written to a Parcel as fields 2 to 6.
 */
package maps.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.crypto.tink.shaded.protobuf.p1_2;

import creators.ModelCreatorFactory;

import parcel.ParcelableBase;

public final class StrokeStyle extends ParcelableBase {

    public static final Parcelable.Creator<StrokeStyle> CREATOR = new ModelCreatorFactory(17);

    public final float strokeWidth;

    public final int startColor;

    public final int endColor;
    public final boolean visible;

    public final TileProviderParcel texture;

    public StrokeStyle(float strokeWidth, int startColor, int endColor, boolean visible, TileProviderParcel texture) {
        this.strokeWidth = strokeWidth;
        this.startColor = startColor;
        this.endColor = endColor;
        this.visible = visible;
        this.texture = texture;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // `J` returns the position that `K` needs to close the object at the end.
        int header = p1_2.J(20293, parcel);
        // Each primitive is preceded by an `I(field id, 4)` header, since every one of them is 4
        // bytes.
        p1_2.I(parcel, 2, 4);
        parcel.writeFloat(this.strokeWidth);
        p1_2.I(parcel, 3, 4);
        parcel.writeInt(this.startColor);
        p1_2.I(parcel, 4, 4);
        parcel.writeInt(this.endColor);
        p1_2.I(parcel, 5, 4);
        // Visibility is written as the int 1 or 0.
        parcel.writeInt(this.visible ? 1 : 0);
        // The texture is written as a nested parcelable at field 6, after the primitives.
        p1_2.B(parcel, 6, this.texture, flags, false);
        p1_2.K(header, parcel);
    }
}
