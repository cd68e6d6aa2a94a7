/*
 * Checks the polymorphic message serializer from SerializerLookup using the default Json. It
 * covers round trips, wire names for types and enums, leaving out absent optional fields, and
 * rejecting input that lacks a required field.
 */
package app.message

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MessageSerializationTest {
    /**
     * The unchecked cast lets values typed as MessageBase be encoded; a serializer of another type
     * would only fail when used.
     */
    @Suppress("UNCHECKED_CAST")
    private val messages = SerializerLookup.messagePolymorphicSerializer() as KSerializer<MessageBase>
    private val json = Json

    @Test
    fun deepLinkRoundTripsThroughThePolymorphicSerializer() {
        val link = DeepLink("s1", 42L, "https://x/y?a=1", DeepLinkSource.UNIVERSAL_LINK, "/y", mapOf("a" to "1"))
        val text = json.encodeToString(messages, link)
        // Passing the JSON as the assertion message means a failure prints what was actually
        // encoded.
        assertTrue(text, text.contains("\"type\":\"deeplink\"") && text.contains("\"source\":\"universal_link\""))
        assertEquals(link, json.decodeFromString(messages, text))
    }

    @Test
    fun absentOptionalsAreLeftOutAndDecodeToDefaults() {
        val text = json.encodeToString(messages, Mixed("s2", 7L))
        // Default Json does not encode properties still at their default values, so a Mixed built
        // from only its two required values has neither key.
        assertFalse(text, text.contains("attachments") || text.contains("sourceHint"))
        assertEquals(Mixed("s2", 7L), json.decodeFromString(messages, text))
    }

    @Test
    fun attachmentsKeepTheirTypeByWireName() {
        val image = Image("s3", 1L, null, listOf(ShareAttachment("a", ShareAttachmentType.PDF, "content://a")))
        val text = json.encodeToString(messages, image)
        assertTrue(text, text.contains("\"type\":\"pdf\""))
        assertEquals(image, json.decodeFromString(messages, text))
    }

    @Test(expected = SerializationException::class)
    fun missingRequiredFieldIsRejected() {
        // A text message with only sessionId and timestamp must make decoding throw.
        json.decodeFromString(messages, """{"type":"text","sessionId":"s","timestamp":1}""")
    }
}
