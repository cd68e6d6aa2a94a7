package app.json

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonUnquotedLiteral

/** A JSON primitive other than null: a quoted string, or unquoted text such as a number or boolean. */
@OptIn(ExperimentalSerializationApi::class)
class JsonPrimitiveValue(content: String, isString: Boolean) :
    JsonPrimitiveElement(if (isString) JsonPrimitive(content) else JsonUnquotedLiteral(content))
