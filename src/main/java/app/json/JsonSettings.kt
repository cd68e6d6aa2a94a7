package app.json

import kotlinx.serialization.json.JsonConfiguration

/** The settings JSON is read with (kotlinx.serialization's JsonConfiguration). */
class JsonSettings(@JvmField val configuration: JsonConfiguration)
