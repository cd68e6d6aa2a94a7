// Stand-in for the BLE library's characteristic notification id (RxAndroidBle's CharacteristicNotificationId), which no registry on the build serves.
package app.filters

import java.util.UUID

/** Identifies one characteristic's notifications: its UUID and instance id. */
open class FilterKey(@JvmField val uuid: UUID, @JvmField val instanceId: Int) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FilterKey) return false
        return uuid == other.uuid && instanceId == other.instanceId
    }

    override fun hashCode(): Int = 31 * uuid.hashCode() + instanceId
}
