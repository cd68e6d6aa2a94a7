package app.json

import kotlinx.serialization.json.JsonPrimitive

/** A JSON primitive: a string, a number, a boolean or null. */
abstract class JsonPrimitiveElement(element: JsonPrimitive) : JsonElementValue(element)
