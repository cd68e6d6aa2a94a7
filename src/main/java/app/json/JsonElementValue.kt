package app.json

import kotlinx.serialization.json.JsonElement

/** A JSON value as the tree reader builds it; [element] is the same value as kotlinx.serialization's JsonElement. */
abstract class JsonElementValue(@JvmField val element: JsonElement)
