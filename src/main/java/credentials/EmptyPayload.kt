/*
 * Parcelable with no fields: writeToParcel only passes the result of p1_2.J to p1_2.K, and
 * ArgCreator(7) rebuilds it.
 */
package credentials

import android.os.Parcel
import android.os.Parcelable
import com.google.crypto.tink.shaded.protobuf.p1_2
import parcel.BaseParcelable

class EmptyPayload : BaseParcelable() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        p1_2.K(p1_2.J(20293, dest), dest)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EmptyPayload> = ArgCreator(7)
    }
}
