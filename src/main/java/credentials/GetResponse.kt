/*
 * Parcelable holder for one response Bundle, written as field 1 and rebuilt by the CREATOR built
 * from ArgCreator(2).
 */
package credentials

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.google.crypto.tink.shaded.protobuf.p1_2
import parcel.BaseParcelable

class GetResponse(val responseBundle: Bundle) : BaseParcelable() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Fields are written between p1_2.J and the p1_2.K call that receives its result.
        val start = p1_2.J(20293, dest)
        p1_2.s(dest, 1, responseBundle, false)
        p1_2.K(start, dest)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GetResponse> = ArgCreator(2)
    }
}
