package app.message

import kotlinx.serialization.KSerializer

/** Encodes a deep link's source by its serial name. */
object ShareSourceSerializer : KSerializer<DeepLinkSource> by DeepLinkSource.serializer()
