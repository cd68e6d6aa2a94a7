package common

import org.json.JSONObject

/**
 * The fields of one config response that passed the type checks: version (0 when absent), the
 * optional updatedAt text, and the runtime and qoeSample objects.
 */
class ConfigPayload(
    val version: Long,
    val updatedAt: String?,
    val runtime: JSONObject?,
    val qoeSample: JSONObject?
)
