/*
 * Message that names a shortcut and its optional xcxId and parameters map, encoded through
 * ShortcutSerializer instead of generated code.
 */
package app.message

import kotlinx.serialization.Serializable

@Serializable(with = ShortcutSerializer::class)
data class Shortcut(
    override val sessionId: String,
    override val timestamp: Long,
    override val sourceHint: String? = null,
    val shortcutId: String,
    val xcxId: String? = null,
    val parameters: Map<String, Value> = emptyMap(),
) : MessageBase()
