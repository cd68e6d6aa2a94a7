package xg

import java.util.UUID

/** How UUIDs are written in BLE log and error messages. */
object UuidNames {
    @JvmStatic
    fun nameOf(uuid: UUID): String = uuid.toString()
}
