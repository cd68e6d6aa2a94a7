package app.message

import kotlinx.serialization.json.JsonElement

/** A shortcut parameter: any JSON value. */
typealias Value = JsonElement
