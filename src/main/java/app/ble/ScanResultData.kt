package app.ble

import android.bluetooth.le.ScanResult

/** A BLE scan result: the device and its advertised record. */
typealias ScanResultData = ScanResult
