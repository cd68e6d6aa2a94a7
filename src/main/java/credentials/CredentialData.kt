/*
 * Parcelable pair of a type string and a data Bundle, written as fields 1 and 2 in that order and
 * rebuilt by ParcelCreator(29).
 */
package credentials

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.google.crypto.tink.shaded.protobuf.p1_2
import creator.ParcelCreator
import parcel.BaseParcelable

class CredentialData(val type: String, val data: Bundle) : BaseParcelable() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The start value is held until both fields are written and then passed to p1_2.K.
        val start = p1_2.J(20293, dest)
        p1_2.C(dest, 1, type, false)
        p1_2.s(dest, 2, data, false)
        p1_2.K(start, dest)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CredentialData> = ParcelCreator(29)
    }
}
