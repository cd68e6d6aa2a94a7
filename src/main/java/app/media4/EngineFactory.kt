package app.media4

import java.security.Provider

/**
 * Makes a JCA engine (Cipher, Mac, MessageDigest, KeyPairGenerator …) for [algorithm], from
 * [provider] or, when it is null, from the first provider that has it.
 */
interface EngineFactory {
    fun create(algorithm: String, provider: Provider?): Any
}
