// Stand-in for RxAndroidBle's ScanFilter, which flutter_reactive_ble bundles (the served RxAndroidBle
// is not used, see README), under the names the project's merged DataHolder uses (its emulated
// filtering of scan results).
package app.scan

import android.os.ParcelUuid
import java.util.UUID

/** What a scan result must carry to pass; a null field (or a negative manufacturerId) asks nothing. */
data class ScanFilterSpec(
    val deviceName: String? = null,
    val deviceAddress: String? = null,
    val serviceUuid: ParcelUuid? = null,
    val serviceUuidMask: ParcelUuid? = null,
    val serviceSolicitationUuid: ParcelUuid? = null,
    val serviceSolicitationUuidMask: ParcelUuid? = null,
    val serviceDataUuid: ParcelUuid? = null,
    val serviceData: ByteArray? = null,
    val serviceDataMask: ByteArray? = null,
    val manufacturerId: Int = -1,
    val manufacturerData: ByteArray? = null,
    val manufacturerDataMask: ByteArray? = null,
) {
    companion object {
        @JvmField
        val EMPTY = ScanFilterSpec()

        /** Whether [data] equals [uuid] on the bits set in [mask] (all bits without a mask). */
        @JvmStatic
        fun matchesUuid(uuid: UUID, mask: UUID?, data: UUID): Boolean {
            if (mask == null) return uuid == data
            return (uuid.leastSignificantBits and mask.leastSignificantBits) ==
                (data.leastSignificantBits and mask.leastSignificantBits) &&
                (uuid.mostSignificantBits and mask.mostSignificantBits) ==
                (data.mostSignificantBits and mask.mostSignificantBits)
        }

        /**
         * Whether [parsedData] starts with [data] on the bits set in [dataMask]; no required data
         * always matches, no parsed data never does.
         */
        @JvmStatic
        fun matchesPartialData(data: ByteArray?, dataMask: ByteArray?, parsedData: ByteArray?): Boolean {
            if (data == null) return true
            if (parsedData == null || parsedData.size < data.size) return false
            for (i in data.indices) {
                val mask = dataMask?.get(i)?.toInt() ?: 0xff
                if ((data[i].toInt() and mask) != (parsedData[i].toInt() and mask)) return false
            }
            return true
        }
    }
}
