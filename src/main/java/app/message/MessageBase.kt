package app.message

/**
 * A shared or deep-linked item handed to Dart. The subclasses and their serializers are listed
 * together in SerializerLookup's polymorphic serializer.
 */
sealed class MessageBase {
    abstract val sessionId: String
    abstract val timestamp: Long
    abstract val sourceHint: String?
}
