package app.rtc2

import io.ktor.network.tls.TLSRecordType
import io.ktor.network.tls.TLSVersion
import kotlinx.io.Source

/** One TLS record: its content type, protocol version and body. */
class BooleanMessage(
    @JvmField val type: TLSRecordType,
    @JvmField val version: TLSVersion,
    @JvmField val packet: Source,
)
