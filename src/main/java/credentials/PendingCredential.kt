/*
 * Parcelable result holding a PendingIntent, a CredentialData or both, written as fields 1 and 2
 * and rebuilt by ParcelCreator(27).
 */
package credentials

import android.app.PendingIntent
import android.os.Parcel
import android.os.Parcelable
import com.google.crypto.tink.shaded.protobuf.p1_2
import creator.ParcelCreator
import parcel.BaseParcelable

class PendingCredential(val pendingIntent: PendingIntent?, val response: CredentialData?) :
    BaseParcelable() {
    /**
     * Construction throws IllegalArgumentException when both are null, so at least one is always
     * present; either alone is accepted.
     */
    init {
        require(pendingIntent != null || response != null) { "pendingIntent or createCredentialResponse must be specified." }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        val start = p1_2.J(20293, dest)
        p1_2.B(dest, 1, pendingIntent, flags, false)
        p1_2.B(dest, 2, response, flags, false)
        p1_2.K(start, dest)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PendingCredential> = ParcelCreator(27)
    }
}
