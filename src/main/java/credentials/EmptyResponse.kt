/*
 * Parcelable carrying no data; its write only pairs p1_2.J with p1_2.K, and the CREATOR built from
 * ParcelCreator(24) rebuilds it.
 */
package credentials

import android.os.Parcel
import android.os.Parcelable
import com.google.crypto.tink.shaded.protobuf.p1_2
import creator.ParcelCreator
import parcel.BaseParcelable

class EmptyResponse : BaseParcelable() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        p1_2.K(p1_2.J(20293, dest), dest)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EmptyResponse> = ParcelCreator(24)
    }
}
