package app.json

import kotlinx.serialization.json.JsonArray

/** A JSON array. */
class JsonArrayValue(items: List<JsonElementValue>) : JsonElementValue(JsonArray(items.map { it.element }))
