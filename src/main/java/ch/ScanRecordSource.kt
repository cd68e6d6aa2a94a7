package ch

import android.os.ParcelUuid
import android.util.SparseArray

/** The fields of a BLE scan record (advertisement data). */
interface ScanRecordSource {
    fun getManufacturerSpecificData(id: Int): ByteArray?

    fun getManufacturerSpecificData(): SparseArray<ByteArray>?

    fun getServiceUuids(): List<ParcelUuid>?

    fun getServiceData(): Map<ParcelUuid, ByteArray>?

    fun getServiceData(uuid: ParcelUuid): ByteArray?

    fun getServiceSolicitationUuids(): List<ParcelUuid>?

    fun getDeviceName(): String?

    fun getBytes(): ByteArray?
}
