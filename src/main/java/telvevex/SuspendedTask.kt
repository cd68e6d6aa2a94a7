/*
 * Groups suspend helpers. requestScopes grants sign-in scopes on an account, and recordFlight
 * passes a flight result to an uploader. readHandshakes and writeRecords are the reading and
 * writing sides of a TLS client handshake. The reader adds messages to session.digest, and the
 * writer turns on session.useCipher once ChangeCipherSpec has gone out. runSelectorLoop drives a
 * selector until it stops, then fails every pending and queued interest.
 */
package telvevex

import io.ktor.network.tls.TLSClientHandshake
import io.ktor.network.tls.TLSHandshake
import io.ktor.network.tls.TLSHandshakeType
import io.ktor.network.tls.TLSRecord
import io.ktor.network.tls.TLSRecordType
import io.ktor.network.tls.plusAssign
import io.ktor.network.tls.writeRecord
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.core.writeFully

import kotlinx.coroutines.channels.ActorScope
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.io.Buffer
import kotlinx.io.readByteArray

import qoe.Flight
import qoe.QoeUploader

import signin.EzGoogleAccount
import signin.GoogleSignInActivityPlugin

/**
 * Stores the account and reports true without prompting when the activity already holds the
 * scopes. Otherwise it asks for them and stores the account only if they are granted. Both paths
 * pass Result.success, and false means the scopes were denied.
 */
internal suspend fun requestScopes(
    plugin: GoogleSignInActivityPlugin,
    scopes: List<String>,
    account: EzGoogleAccount,
    callback: (Result<Boolean>) -> Unit,
) {
    val helper = plugin.helper
    val activity = plugin.activity!!
    if (helper.hasPermissions(activity, scopes)) {
        plugin.account = account
        callback(Result.success(true))
        return
    }
    plugin.helper.requestPermissions(
        plugin.activity!!,
        scopes,
        560,
    ) { granted: Boolean ->
        if (granted) plugin.account = account
        callback(Result.success(granted))
    }
}

internal suspend fun recordFlight(
    uploader: QoeUploader,
    flight: Flight,
    code: Int,
    message: String?,
    duration: Long?,
) {
    // A Flight's first and second components go to the uploader as separate arguments.
    uploader.record(flight.first, flight.second, code, message, duration)
}

/** Splits incoming handshake records into single handshake messages until Finished arrives. */
internal suspend fun ProducerScope<TLSHandshake>.readHandshakes(session: TLSClientHandshake) {
    while (true) {
        val record = session.input.receive()
        val packet = record.packet
        // A record that is not a handshake ends the producer with an error after its packet is
        // released.
        if (record.type != TLSRecordType.Handshake) {
            packet.close()
            error("TLS handshake expected, got ${record.type}")
        }
        while (!packet.exhausted()) {
            val handshake = TLSHandshake()
            // High byte is the message type, the lower 24 bits the body length.
            val typeAndLength = packet.readInt()
            // The top 8 bits give the type code, so 0x0200004C gives code 2 and a 76-byte body.
            handshake.type = TLSHandshakeType.byCode(typeAndLength ushr 24)
            val body = Buffer()
            val bytes = packet.readByteArray(typeAndLength and 0xffffff)
            body.writeFully(bytes, 0, bytes.size)
            handshake.packet = body
            // HelloRequest is dropped without being digested or sent.
            if (handshake.type == TLSHandshakeType.HelloRequest) continue
            // Finished stays out of the digest because its verify data is checked against the
            // digest of the earlier messages.
            if (handshake.type != TLSHandshakeType.Finished) {
                session.digest += handshake
            }
            send(handshake)
            // Reading stops at the first Finished, and any bytes left in that record are
            // discarded.
            if (handshake.type == TLSHandshakeType.Finished) {
                packet.close()
                return
            }
        }
    }
}

/** Writes outgoing records, encrypting them once ChangeCipherSpec has been sent. */
internal suspend fun ActorScope<TLSRecord>.writeRecords(session: TLSClientHandshake, rawOutput: ByteWriteChannel) {
    for (rawRecord in channel) {
        try {
            // The cipher state is read before the flag changes, so ChangeCipherSpec itself goes
            // out in plain form and only later records are encrypted.
            val record = if (session.useCipher) session.cipher.encrypt(rawRecord) else rawRecord
            if (rawRecord.type == TLSRecordType.ChangeCipherSpec) session.useCipher = true
            rawOutput.writeRecord(record)
        } catch (cause: Throwable) {
            // Closing with the cause lets senders to this actor see why writing failed.
            channel.close(cause)
            break
        }
    }
}

internal suspend fun runSelectorLoop(manager: SelectorEventLoop) {
    // A null selector from the provider is turned into an IllegalStateException.
    val opened = manager.provider.openSelector() ?: throw IllegalStateException("openSelector() = null")
    opened.use { selector ->
        manager.selectorRef = selector
        try {
            manager.process(manager.interestQueue, selector)
        } catch (cause: Throwable) {
            manager.markClosed()
            manager.interestQueue.close()
            SelectorEventLoop.cancelAllSuspensions(selector, cause)
        } finally {
            // Runs on both normal and failed exit, so the loop is always marked closed and the
            // queue stops accepting interests.
            manager.markClosed()
            manager.interestQueue.close()
            manager.selectorRef = null
            SelectorEventLoop.cancelAllSuspensions(selector, null)
        }
        // Fail every interest that was queued after the selector stopped.
        while (true) {
            val interest = manager.interestQueue.poll() ?: break
            SelectorEventLoop.cancelSuspensions(
                interest,
                ClosedSendChannelException("Failed to apply interest: selector closed"),
            )
        }
    }
}
