package app.message

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/** Encodes a deep link's parameters as a map of strings. */
object ExtrasSerializer : KSerializer<ExtrasMap> by MapSerializer(String.serializer(), String.serializer())
