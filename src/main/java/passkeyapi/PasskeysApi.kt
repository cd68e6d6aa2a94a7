package passkeyapi

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import plugin.credentials.CredentialMessageHandler
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * The passkeys plugin's host API: one channel a method, "dev.flutter.pigeon.passkeys_android.PasskeysApi.<method>",
 * each answered by a CredentialMessageHandler whose operation is the method's index.
 */
object PasskeysApi {
    val METHODS = listOf(
        "canAuthenticate", "getRestoreCredential", "clearRestoreCredential", "hasPasskeySupport", "register",
        "authenticate", "getPasswordOrPasskey", "cancelCurrentAuthenticatorOperation", "signalUnknownCredential",
        "signalAllAcceptedCredentials", "createRestoreCredential"
    )

    /** Sets each method's handler on [requests], or removes them when it is null. */
    fun setUp(messenger: BinaryMessenger, requests: PasskeyRequests?) {
        METHODS.forEachIndexed { operation, method ->
            BasicMessageChannel(messenger, "dev.flutter.pigeon.passkeys_android.PasskeysApi.$method", PasskeysCodec)
                .setMessageHandler(requests?.let { CredentialMessageHandler(it, operation) })
        }
    }
}

/**
 * The standard codec with the API's records, each a tag and the list of its fields: 128 RelyingParty,
 * 129 UserEntity and 130 AuthenticatorSelection come from Dart; 131 RegistrationResponse and 132
 * AuthenticationResponse go back.
 */
object PasskeysCodec : StandardMessageCodec() {
    override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
        val fields = if (type in (-128).toByte()..(-126).toByte()) readValue(buffer) as List<*> else null
        return when (type) {
            (-128).toByte() -> RelyingParty(fields!![0] as String?, fields[1] as String?)
            (-127).toByte() -> UserEntity(fields!![0] as String?, fields[1] as String?, fields[2] as String?, fields[3] as String?)
            (-126).toByte() -> AuthenticatorSelection(fields!![0] as String?, fields[1] as Boolean, fields[2] as String?, fields[3] as String?)
            else -> super.readValueOfType(type, buffer)
        }
    }

    override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            is RelyingParty -> write(stream, 128, listOf(value.id, value.name))
            is UserEntity -> write(stream, 129, listOf(value.name, value.displayName, value.id, value.icon))
            is AuthenticatorSelection -> write(stream, 130,
                listOf(value.authenticatorAttachment, value.requireResidentKey, value.residentKey, value.userVerification))
            is RegistrationResponse -> write(stream, 131, listOf(value.id, value.rawId, value.clientDataJSON,
                value.attestationObject, value.transports, value.clientExtensionResults))
            is AuthenticationResponse -> write(stream, 132, listOf(value.id, value.rawId, value.clientDataJSON,
                value.authenticatorData, value.signature, value.userHandle, value.clientExtensionResults))
            else -> super.writeValue(stream, value)
        }
    }

    private fun write(stream: ByteArrayOutputStream, tag: Int, fields: List<Any?>) {
        stream.write(tag)
        writeValue(stream, fields)
    }
}
