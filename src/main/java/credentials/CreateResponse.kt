/*
 * Parcelable holder for one response Bundle, written as field 1 between the p1_2.J and p1_2.K
 * calls and rebuilt by ArgCreator(1).
 */
package credentials

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.google.crypto.tink.shaded.protobuf.p1_2
import parcel.BaseParcelable

class CreateResponse(val responseBundle: Bundle) : BaseParcelable() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val start = p1_2.J(20293, dest)
        p1_2.s(dest, 1, responseBundle, false)
        p1_2.K(start, dest)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CreateResponse> = ArgCreator(1)
    }
}
