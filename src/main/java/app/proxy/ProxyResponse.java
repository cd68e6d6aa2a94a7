/*
 * Immutable response value passed as a Parcelable: status code, a PendingIntent, a result code, an
 * extras Bundle, payload bytes and a version code. writeToParcel follows ProxyRequest's layout of
 * numbered fields 1 to 5 with the version under id 1000, and CREATOR is a ParcelCreator built with
 * 21 that rebuilds instances from a parcel.
 */
package app.proxy;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.crypto.tink.shaded.protobuf.p1_2;

import creators.ParcelCreator;
import parcelable.BaseParcelable;

public final class ProxyResponse extends BaseParcelable {

    public final int versionCode;

    public final int statusCode;

    public final PendingIntent pendingIntent;

    public final int resultCode;

    public final Bundle extras;

    public final byte[] payload;

    public ProxyResponse(final int versionCode,
                         final int statusCode,
                         final PendingIntent pendingIntent,
                         final int resultCode,
                         final Bundle extras,
                         final byte[] payload) {
        this.versionCode = versionCode;
        this.statusCode = statusCode;
        this.resultCode = resultCode;
        this.extras = extras;
        this.payload = payload;
        this.pendingIntent = pendingIntent;
    }

    public static final Parcelable.Creator<ProxyResponse> CREATOR = new ParcelCreator(21);

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Field ids follow the constructor's order except versionCode, which is written last under
        // 1000. The position from the opening call is passed to the closing call.
        int headerPosition = p1_2.J(20293, dest);
        // The argument 4 equals the byte size of the status int written next; the same holds for
        // resultCode under id 3.
        p1_2.I(dest, 1, 4);
        dest.writeInt(this.statusCode);
        // The only write that receives the caller's flags, so they reach the PendingIntent's own
        // serialization.
        p1_2.B(dest, 2, this.pendingIntent, flags, false);
        p1_2.I(dest, 3, 4);
        dest.writeInt(this.resultCode);
        p1_2.s(dest, 4, this.extras, false);
        p1_2.t(dest, 5, this.payload, false);
        p1_2.I(dest, 1000, 4);
        dest.writeInt(this.versionCode);
        p1_2.K(headerPosition, dest);
    }
}
