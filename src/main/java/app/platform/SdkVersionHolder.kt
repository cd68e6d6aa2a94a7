package app.platform

/** The SDK level the BLE code was set up for. */
class SdkVersionHolder(val sdkInt: Int)
