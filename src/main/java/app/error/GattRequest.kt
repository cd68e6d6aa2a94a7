package app.error

/**
 * A request on one GATT characteristic, as made by the BLE role of the merged
 * [app.model.ObservableProperty] (createCharacteristicRequest). No member of it is read yet.
 */
open class GattRequest
