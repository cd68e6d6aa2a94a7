/*
 * Parcelable wrapper for one PendingIntent written as field 1; same layout as IntentHolder but
 * rebuilt by ArgCreator(6).
 */
package credentials

import android.app.PendingIntent
import android.os.Parcel
import android.os.Parcelable
import com.google.crypto.tink.shaded.protobuf.p1_2
import parcel.BaseParcelable

class IntentHolderAlt(val pendingIntent: PendingIntent) : BaseParcelable() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val start = p1_2.J(20293, dest)
        // The caller's flags are forwarded because PendingIntent is itself Parcelable.
        p1_2.B(dest, 1, pendingIntent, flags, false)
        p1_2.K(start, dest)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IntentHolderAlt> = ArgCreator(6)
    }
}
