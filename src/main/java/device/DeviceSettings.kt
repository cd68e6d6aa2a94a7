package device

/** Device settings handed to a kind 10 TaggedHandler. */
class DeviceSettings
