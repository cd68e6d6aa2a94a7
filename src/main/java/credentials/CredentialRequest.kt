/*
 * Parcelable request with a type, a credential Bundle, a candidate-query Bundle, an optional
 * origin, an optional tag and an optional ResultReceiver, written as fields 1 to 6 in constructor
 * order and rebuilt by ParcelCreator(28).
 */
package credentials

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.os.ResultReceiver
import com.google.crypto.tink.shaded.protobuf.p1_2
import creator.ParcelCreator
import parcel.BaseParcelable

class CredentialRequest(
    val type: String, val credentialData: Bundle, val candidateQueryData: Bundle,
    val origin: String?, val requestTag: String?, val resultReceiver: ResultReceiver?,
) : BaseParcelable() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val start = p1_2.J(20293, dest)
        p1_2.C(dest, 1, type, false)
        p1_2.s(dest, 2, credentialData, false)
        p1_2.s(dest, 3, candidateQueryData, false)
        p1_2.C(dest, 4, origin, false)
        p1_2.C(dest, 5, requestTag, false)
        // Only the ResultReceiver, itself Parcelable, gets the caller's flags; the string and
        // Bundle fields take none.
        p1_2.B(dest, 6, resultReceiver, flags, false)
        p1_2.K(start, dest)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CredentialRequest> = ParcelCreator(28)
    }
}
