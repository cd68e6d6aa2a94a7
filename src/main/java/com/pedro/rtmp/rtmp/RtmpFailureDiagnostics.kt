/*
 * Turns RTMP connection failures into ConnectFailureDiagnostic values from thrown exceptions,
 * server command rejections and server status codes. rtmpDiagnosticFor classifies a throwable by
 * its class. It uses socketNativeName to refine names from the message text and phaseFor to move
 * DNS and TCP connect errors to their own phase. fixedRtmpDiagnostic sets every field directly.
 */
package com.pedro.rtmp.rtmp

import com.pedro.common.ConnectFailureDiagnostic
import java.io.EOFException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

internal const val PROTOCOL_RTMP = "RTMP"

/**
 * Phase values name the step of the connection a failure is attributed to.
 */
internal const val PHASE_URL_PARSE = "RTMP_URL_PARSE"

internal const val PHASE_DNS = "RTMP_DNS"

internal const val PHASE_TCP_CONNECT = "RTMP_TCP_CONNECT"

internal const val PHASE_HANDSHAKE = "RTMP_HANDSHAKE"

internal const val PHASE_CONNECT_COMMAND = "RTMP_CONNECT_COMMAND"

internal const val PHASE_CREATE_STREAM = "RTMP_CREATE_STREAM"

internal const val PHASE_PUBLISH_COMMAND = "RTMP_PUBLISH_COMMAND"

internal const val PHASE_STREAMING = "RTMP_STREAMING"

/**
 * Detail codes give the failure category; rtmpDiagnosticFor and rtmpServerStatusDiagnostic choose
 * among them.
 */
internal const val DETAIL_ENDPOINT_MALFORMED = "ENDPOINT_MALFORMED"

internal const val DETAIL_DNS_FAILED = "DNS_FAILED"

internal const val DETAIL_CONNECT_FAILED = "CONNECT_FAILED"

internal const val DETAIL_TIMEOUT = "TIMEOUT"

internal const val DETAIL_IO_ERROR = "IO_ERROR"

internal const val DETAIL_PEER_CLOSED = "PEER_CLOSED"

internal const val DETAIL_PEER_CLOSED_DURING_READ = "PEER_CLOSED_DURING_READ"

internal const val DETAIL_HANDSHAKE_FAILED = "HANDSHAKE_FAILED"

internal const val DETAIL_CONNECTION_REJECTED = "CONNECTION_REJECTED"

internal const val DETAIL_AUTH_REJECTED = "AUTH_REJECTED"

internal const val DETAIL_STREAM_NAME_REJECTED = "STREAM_NAME_REJECTED"

internal const val DETAIL_SERVER_COMMAND_REJECTED = "SERVER_COMMAND_REJECTED"

internal const val DETAIL_SERVER_UNRESPONSIVE = "SERVER_UNRESPONSIVE"

internal const val DETAIL_WRITE_FAILED = "WRITE_FAILED"

internal const val DETAIL_INTERNAL_ERROR = "INTERNAL_ERROR"

/**
 * Domain values tell which layer the native error name comes from.
 */
internal const val DOMAIN_ROOT_ENCODER = "ROOT_ENCODER"

internal const val DOMAIN_JAVA_NET = "JAVA_NET"

internal const val DOMAIN_JAVA_IO = "JAVA_IO"

internal const val DOMAIN_RTMP_AMF = "RTMP_AMF"

/**
 * Native names identify the specific error within its domain, some matched from socket messages.
 */
internal const val NATIVE_INVALID_ENDPOINT = "INVALID_ENDPOINT"

internal const val NATIVE_UNKNOWN_HOST = "UNKNOWN_HOST"

internal const val NATIVE_CONNECT = "CONNECT"

internal const val NATIVE_SOCKET_TIMEOUT = "SOCKET_TIMEOUT"

internal const val NATIVE_EOF = "EOF"

internal const val NATIVE_CONNECTION_RESET = "ECONNRESET"

internal const val NATIVE_BROKEN_PIPE = "EPIPE"

internal const val NATIVE_SOCKET_CLOSED = "SOCKET_CLOSED"

internal const val NATIVE_NO_RESPONSE = "NO_RESPONSE"

internal const val NATIVE_HANDSHAKE_FAILED = "HANDSHAKE_FAILED"

internal const val NATIVE_SOCKET = "SOCKET"

internal const val NATIVE_IO = "IO"

internal const val NATIVE_UNEXPECTED = "UNEXPECTED"

internal const val MALFORMED_ENDPOINT_REASON = "Endpoint malformed, should be: rtmp://ip:port/appname/streamname"

/**
 * Builds a diagnostic from explicit values when there is no throwable to classify, and leaves
 * serverCode unset.
 */
internal fun fixedRtmpDiagnostic(phase: String, detailCode: String, domain: String, name: String): ConnectFailureDiagnostic = ConnectFailureDiagnostic(
  protocol = PROTOCOL_RTMP,
  phase = phase,
  detailCode = detailCode,
  nativeErrorDomain = domain,
  nativeErrorName = name,
)

/**
 * A given detailCode replaces the class default, but the domain and native name still follow the
 * throwable's class.
 */
internal fun rtmpDiagnosticFor(
  error: Throwable,
  phase: String,
  detailCode: String? = null,
): ConnectFailureDiagnostic {
  // Branch order matters. ConnectException is a SocketException, and all of EOF, UnknownHost,
  // SocketTimeout and Socket exceptions are IOExceptions, so a broader case moved up would hide a
  // narrower one. Example: a SocketException with message "Broken pipe" and no detailCode yields
  // IO_ERROR, JAVA_NET, EPIPE.
  val parts = when (error) {
    is EOFException -> FailureParts(detailCode ?: DETAIL_PEER_CLOSED_DURING_READ, DOMAIN_JAVA_IO, NATIVE_EOF)
    is UnknownHostException -> FailureParts(detailCode ?: DETAIL_DNS_FAILED, DOMAIN_JAVA_NET, NATIVE_UNKNOWN_HOST)
    is ConnectException -> FailureParts(detailCode ?: DETAIL_CONNECT_FAILED, DOMAIN_JAVA_NET, NATIVE_CONNECT)
    is SocketTimeoutException -> FailureParts(detailCode ?: DETAIL_TIMEOUT, DOMAIN_JAVA_NET, NATIVE_SOCKET_TIMEOUT)
    is SocketException -> FailureParts(detailCode ?: DETAIL_IO_ERROR, DOMAIN_JAVA_NET, socketNativeName(error) ?: NATIVE_SOCKET)
    is IOException -> FailureParts(detailCode ?: DETAIL_IO_ERROR, DOMAIN_JAVA_IO, socketNativeName(error) ?: NATIVE_IO)
    else -> FailureParts(detailCode ?: DETAIL_INTERNAL_ERROR, DOMAIN_ROOT_ENCODER, NATIVE_UNEXPECTED)
  }
  // The phase can differ from the caller's: an UnknownHostException passed with RTMP_HANDSHAKE is
  // still reported as RTMP_DNS.
  return ConnectFailureDiagnostic(
    protocol = PROTOCOL_RTMP,
    phase = phaseFor(error, phase),
    detailCode = parts.detailCode,
    nativeErrorDomain = parts.domain,
    nativeErrorName = parts.name,
  )
}

/**
 * The server's reason goes into serverCode, and may be null. No native name is set.
 */
internal fun rtmpServerCommandDiagnostic(reason: String?, phase: String): ConnectFailureDiagnostic = ConnectFailureDiagnostic(
  protocol = PROTOCOL_RTMP,
  phase = phase,
  detailCode = DETAIL_SERVER_COMMAND_REJECTED,
  nativeErrorDomain = DOMAIN_RTMP_AMF,
  serverCode = reason,
)

/**
 * Maps a server status code to a detail code; for example "NetStream.Publish.BadAuth" becomes
 * AUTH_REJECTED, and serverCode keeps the same string.
 */
internal fun rtmpServerStatusDiagnostic(code: String, phase: String): ConnectFailureDiagnostic {
  // Any status code not listed here, including an empty one, is reported as PEER_CLOSED. The raw
  // code is still kept in serverCode.
  val detail = when (code) {
    "NetConnection.Connect.Rejected" -> DETAIL_CONNECTION_REJECTED
    "NetStream.Publish.BadAuth" -> DETAIL_AUTH_REJECTED
    "NetStream.Publish.BadName" -> DETAIL_STREAM_NAME_REJECTED
    else -> DETAIL_PEER_CLOSED
  }
  return ConnectFailureDiagnostic(
    protocol = PROTOCOL_RTMP,
    phase = phase,
    detailCode = detail,
    nativeErrorDomain = DOMAIN_RTMP_AMF,
    serverCode = code,
  )
}

/**
 * Maps well-known socket error messages to a native error name, or null when none matches.
 */
private fun socketNativeName(error: Throwable): String? {
  // A null message becomes empty, matches no case and gives null. Lowercasing makes matching
  // case-insensitive, so "Connection reset by peer" gives ECONNRESET.
  val message = error.message?.lowercase().orEmpty()
  // Checks run in order, so a message containing both "broken pipe" and "connection reset" maps to
  // EPIPE.
  return when {
    "broken pipe" in message -> NATIVE_BROKEN_PIPE
    "connection reset" in message -> NATIVE_CONNECTION_RESET
    "socket closed" in message || "socket is closed" in message -> NATIVE_SOCKET_CLOSED
    else -> null
  }
}

/**
 * Only unambiguous, more precise throwable classes override the caller's phase; anything
 * generic keeps it.
 */
private fun phaseFor(error: Throwable, callerPhase: String): String = when (error) {
  is UnknownHostException -> PHASE_DNS
  is ConnectException -> PHASE_TCP_CONNECT
  else -> callerPhase
}
