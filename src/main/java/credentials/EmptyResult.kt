/*
 * Field-less Parcelable written as a bare p1_2.J and p1_2.K pair and rebuilt by the CREATOR built
 * from ParcelCreator(23).
 */
package credentials

import android.os.Parcel
import android.os.Parcelable
import com.google.crypto.tink.shaded.protobuf.p1_2
import creator.ParcelCreator
import parcel.BaseParcelable

class EmptyResult : BaseParcelable() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        p1_2.K(p1_2.J(20293, dest), dest)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EmptyResult> = ParcelCreator(23)
    }
}
