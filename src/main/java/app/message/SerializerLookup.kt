/*
 * Maps a fixed integer index to a kotlinx.serialization serializer, so one class can act as the
 * factory behind lazy serializer slots such as ShareAttachment.lazySerializers. Each named
 * companion instance carries one index, and calling it runs the when in invoke. The list, set and
 * sealed branches build a new serializer on every call, so callers that wrap an instance in lazy
 * keep the first result.
 */
package app.message

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.SealedClassSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.SetSerializer

@OptIn(kotlinx.serialization.InternalSerializationApi::class)
internal class SerializerLookup(private val index: Int): Function0<KSerializer<*>> {

    companion object {
        val deepLinkSourceEnumSerializer = SerializerLookup(0)
        val shareAttachmentTypeEnumSerializer = SerializerLookup(1)
        val shareAttachmentTypeSerializer = SerializerLookup(2)
        val messagePolymorphicSerializer = SerializerLookup(3)
        val deepLinkSourceCompanionSerializer = SerializerLookup(4)
        val stringSerializer = SerializerLookup(5)
        val shareAttachmentSerializer = SerializerLookup(6)
        val shareAttachmentAltSerializer  = SerializerLookup(7)
        val shareAttachmentAltSerializer2 = SerializerLookup(8)
        val longSerializer = SerializerLookup(9)
        val nullableStringSerializer = SerializerLookup(10)
    }

    override fun invoke(): KSerializer<*> = when (index) {
        0 -> DeepLinkSource.serializer()
        1 -> ShareAttachmentType.serializer()
        2 -> ShareAttachmentType.serializer()
        // The two arrays pair by position, so each subclass must sit at the same place as its
        // serializer. The sealed serializer picks a subclass by the serial name of that
        // serializer's descriptor, such as "url" or "video".
        3 -> SealedClassSerializer("com.dorbevex.im.im_app.share.model.MessageBase", MessageBase::class, arrayOf(DeepLink::class, FilePayload::class, Image::class, Mixed::class, Shortcut::class, TextMessage::class, UrlMessage::class, Video::class), arrayOf(DeepLinkSerializer, FileSerializer, ImageSerializer, MixedSerializer, ShortcutSerializer, TextMessageSerializer, UrlMessageSerializer, VideoMessageSerializer))
        4 -> DeepLinkSource.serializer()
        5 -> SetSerializer(String.serializer())

        6 -> ListSerializer(ShareAttachmentSerializer)
        7 -> ListSerializer(ShareAttachmentSerializer)
        8 -> ListSerializer(ShareAttachmentSerializer)
        9 -> SetSerializer(String.serializer())

        else -> ListSerializer(ShareAttachmentSerializer)
    }
}
