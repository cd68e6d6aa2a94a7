package app.json

import kotlinx.serialization.json.JsonObject

/** A JSON object, its members in reading order. */
class JsonObjectValue(members: Map<String, JsonElementValue>) :
    JsonElementValue(JsonObject(members.mapValues { it.value.element }))
