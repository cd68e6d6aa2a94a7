package device

/** Permission names per group, as the device declares them. */
class PermissionTable(@JvmField val deviceContext: DeviceContext, @JvmField val table: Array<Array<String>>)
