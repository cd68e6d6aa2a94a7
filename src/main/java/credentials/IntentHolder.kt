/*
 * Parcelable wrapper for a single PendingIntent written as field 1 and rebuilt by ArgCreator(5).
 */
package credentials

import android.app.PendingIntent
import android.os.Parcel
import android.os.Parcelable
import com.google.crypto.tink.shaded.protobuf.p1_2
import parcel.BaseParcelable

class IntentHolder(val pendingIntent: PendingIntent) : BaseParcelable() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val start = p1_2.J(20293, dest)
        // PendingIntent is itself Parcelable, so the caller's flags are passed along with it.
        p1_2.B(dest, 1, pendingIntent, flags, false)
        p1_2.K(start, dest)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IntentHolder> = ArgCreator(5)
    }
}
