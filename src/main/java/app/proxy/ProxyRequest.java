/*
 * Immutable request value that crosses process boundaries as a Parcelable: URL, method code,
 * timeout, body bytes, an extras Bundle and a version code. writeToParcel writes the fields under
 * numbered ids, and CREATOR, a ParcelCreator built with 20, rebuilds instances from a parcel.
 */
package app.proxy;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.crypto.tink.shaded.protobuf.p1_2;

import creators.ParcelCreator;
import parcelable.BaseParcelable;

public final class ProxyRequest extends BaseParcelable {

    public final int versionCode;

    public final String url; // URL

    public final int method; // request method

    public final long timeout;

    public final byte[] body; // request body

    public final Bundle extras;

    public ProxyRequest(final int versionCode,
                        final String url,
                        final int method,
                        final long timeout,
                        final byte[] body,
                        final Bundle extras) {
        this.versionCode = versionCode;
        this.url = url;
        this.method = method;
        this.timeout = timeout;
        this.body = body;
        this.extras = extras;
    }

    public static final Parcelable.Creator<ProxyRequest> CREATOR = new ParcelCreator(20);

    /**
     * Leaves the body and extras out, so logging a request shows only the URL and method.
     */
    @Override
    public String toString() {
        return "ProxyRequest[ url: " + url + ", method: " + method + " ]";
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Fields go out as ids 1 to 5, and the version code goes last under id 1000. The position
        // from the opening call is handed to the closing call.
        int headerPosition = p1_2.J(20293, dest);
        p1_2.C(dest, 1, this.url, false);
        // The arguments 4 and 8 equal the byte sizes of the int and long written right after them.
        p1_2.I(dest, 2, 4);
        dest.writeInt(this.method);
        p1_2.I(dest, 3, 8);
        dest.writeLong(this.timeout);
        p1_2.t(dest, 4, this.body, false);
        p1_2.s(dest, 5, this.extras, false);
        p1_2.I(dest, 1000, 4);
        dest.writeInt(this.versionCode);
        p1_2.K(headerPosition, dest);
    }
}
