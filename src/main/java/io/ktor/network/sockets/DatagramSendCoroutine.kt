/*
 * Sends one datagram either straight from a read-only slice of the packet's head segment or, when
 * that segment holds fewer bytes than the value qj.a_2.a computes for the packet, from a pooled
 * buffer filled from the whole packet. Separately, startWithSignaling resolves a signaling address
 * and then acts only while the scope is active and the session generation still matches: it stops
 * the session when no address resolves, starts a prepared client, or falls back to
 * session.connect.
 */
package io.ktor.network.sockets

import telvevex.p_2
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import app.rtc4.PreparedCall
import session.RtcSession
import app.rtc4.SessionMediaOptions

/**
 * A send that returns 0 is handed to n_2.d with the same buffer and address; any other result
 * calls selectable.i with WRITE and false.
 */
internal suspend fun sendDatagram(channel: n_2, packet: j_2) {
    val selectable = channel.b
    val datagramChannel = channel.a
    var mayBeTooBigDatagram = false

    val remoteAddress = packet.b
    val capacity = qj.a_2.a(packet.a)
    val source = packet.a
    if (source.w()) {
        throw IllegalArgumentException("Buffer is empty")
    }
    val head = source.a!!
    val start = head.b
    // The slice covers the bytes from head.b up to head.c, so it starts at position 0, and being
    // read-only it leaves the segment's array untouched.
    val buffer: ByteBuffer = ByteBuffer.wrap(head.a, start, head.c - start).slice().asReadOnlyBuffer()
    if (buffer.remaining() < capacity) {
        mayBeTooBigDatagram = true
    } else {
        if (datagramChannel.send(buffer, o_2.f(remoteAddress)) == 0) {
            n_2.d(channel, buffer, remoteAddress)
        } else {
            selectable.i(p_2.WRITE, false)
        }

        // Forcing the position to the limit makes the count skipped below the whole slice, whether
        // the send completed directly or went through n_2.d.
        buffer.position(buffer.limit())
    }

    // On the copy path the slice was never sent, so its position stays 0 and nothing is skipped
    // from the source.
    val sent = buffer.position()
    if (sent != 0) {
        if (sent < 0) {
            error("Returned negative read bytes count")
        }

        if (sent > head.b()) {
            error("Returned too many bytes")
        }

        source.skip(sent.toLong())
    }

    if (!mayBeTooBigDatagram) return

    // The datagram does not fit in the head segment: copy it whole into a pooled buffer
    val pool = io.ktor.network.util.a_2.b
    // temp goes back to the pool in finally even if the copy or the send throws.
    val temp = pool.a() as ByteBuffer
    try {
        o_2.b(packet.a, temp)

        if (datagramChannel.send(temp, o_2.f(remoteAddress)) == 0) {
            n_2.d(channel, temp, remoteAddress)
        } else {
            selectable.i(p_2.WRITE, false)
        }
    } finally {
        pool.f(temp)
    }
}

internal suspend fun CoroutineScope.startWithSignaling(
    session: RtcSession,
    signalingHost: String,
    proxyAddress: String?,
    generation: Long,
    prepared: PreparedCall?,
    roomId: String?,
    token: String?,
    options: SessionMediaOptions?,
    deadline: Long?,
) {
    val signalingAddress = session.resolveSignalingAddress(signalingHost, proxyAddress)
    if (isActive) {
        val statusTracker = session.statusTracker
        // Ignore results that belong to an outdated session attempt
        if (session.generation.get() == generation) {
            if (signalingAddress == null) {
                statusTracker.update("SIGNALING_UNAVAILABLE")
                session.reportError(
                    "signaling_unavailable",
                    "\u4fe1\u4ee4\u5730\u5740\u89e3\u6790\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u4ee3\u7406\u5730\u5740\u914d\u7f6e",
                    "signaling_unavailable"
                )
                if (prepared != null) {
                    session.releasePreparedCall(prepared)
                }
                session.stop()
            } else if (prepared != null) {
                val client = prepared.client
                if (session.activeClient === client && session.isRunning) {
                    val failure = runCatching { client.start(signalingAddress) }.exceptionOrNull()
                    if (failure != null) {
                        statusTracker.update("INTERNAL_ERROR")
                        session.reportError(
                            "rtc_start_failed",
                            failure.message ?: "RTC start failed",
                            "rtc_start_failed"
                        )
                        session.releasePreparedCall(prepared)
                        session.stop()
                    }
                }
            } else {
                session.connect(null, signalingAddress, signalingHost, roomId, token, options, deadline, false)
            }
        }
    }
}
