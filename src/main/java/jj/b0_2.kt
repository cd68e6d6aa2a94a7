package jj

import io.ktor.network.tls.TLSConfig

/** TLS client handshake whose client hello DispatchLambda kind 10 writes: a is the config, e the client random. */
abstract class b0_2 {
    abstract val a: TLSConfig
    abstract val e: ByteArray
}
