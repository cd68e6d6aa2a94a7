/*
 * Parcelable with a single Boolean written as field 1 and rebuilt by ParcelCreator(25).
 */
package credentials

import android.os.Parcel
import android.os.Parcelable
import com.google.crypto.tink.shaded.protobuf.p1_2
import creator.ParcelCreator
import parcel.BaseParcelable

class FlagResponse(val flag: Boolean) : BaseParcelable() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val start = p1_2.J(20293, dest)
        p1_2.I(dest, 1, 4)
        // Parcel has no boolean write here, so the flag is stored as an int: true as 1, false as
        // 0.
        dest.writeInt(if (flag) 1 else 0)
        p1_2.K(start, dest)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FlagResponse> = ParcelCreator(25)
    }
}
