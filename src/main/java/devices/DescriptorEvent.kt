package devices

import android.bluetooth.BluetoothGattDescriptor

/** A GATT event about one descriptor; Bluetooth predicates match events by [descriptor]. */
class DescriptorEvent(@JvmField val descriptor: BluetoothGattDescriptor)
