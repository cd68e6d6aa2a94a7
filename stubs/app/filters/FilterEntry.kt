// Stand-in for the BLE library's characteristic changed event (RxAndroidBle's CharacteristicChangedEvent), which no registry on the build serves.
package app.filters

import java.util.UUID

/** A notification value of one characteristic; it equals the [FilterKey] of that characteristic. */
class FilterEntry(uuid: UUID, instanceId: Int, @JvmField val value: ByteArray) : FilterKey(uuid, instanceId)
