package app.channel2

/**
 * Host side of the Pigeon "rtc_sdk.ContactHostApi" channels that [ContactMessageHandler] hands to
 * an implementation; removeContact and clearContacts are answered by the handler itself.
 */
interface ContactHostApi {
    fun upsertContact(contactDto: ContactDto)

    fun upsertContacts(contactDtos: List<ContactDto>)
}
