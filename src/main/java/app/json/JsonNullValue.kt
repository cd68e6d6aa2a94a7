package app.json

import kotlinx.serialization.json.JsonNull

/** The JSON null. */
object JsonNullValue : JsonPrimitiveElement(JsonNull)
