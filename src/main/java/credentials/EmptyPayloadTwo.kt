/*
 * Field-less Parcelable whose write is just the p1_2.J result fed straight into p1_2.K; its
 * CREATOR comes from ArgCreator(8).
 */
package credentials

import android.os.Parcel
import android.os.Parcelable
import com.google.crypto.tink.shaded.protobuf.p1_2
import parcel.BaseParcelable

class EmptyPayloadTwo : BaseParcelable() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        p1_2.K(p1_2.J(20293, dest), dest)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EmptyPayloadTwo> = ArgCreator(8)
    }
}
