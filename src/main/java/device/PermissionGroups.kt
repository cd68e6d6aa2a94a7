package device

/** Permission groups of the device, from a table of permission names per group. */
class PermissionGroups(@JvmField val deviceContext: DeviceContext, @JvmField val table: Array<Array<String>>)
