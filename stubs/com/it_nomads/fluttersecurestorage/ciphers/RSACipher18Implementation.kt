// Stand-in for flutter_secure_storage's RSACipher18Implementation (com.it_nomads.fluttersecurestorage.ciphers), a Flutter plugin that no registry serves.
package com.it_nomads.fluttersecurestorage.ciphers

import android.content.Context
import java.security.Key
import java.security.KeyStore
import java.security.PrivateKey
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.Cipher

/**
 * Wraps and unwraps the storage AES key with the RSA key pair kept in the Android key store under
 * [keyAlias].
 */
open class RSACipher18Implementation(context: Context) {
    @JvmField val keyAlias: String = context.packageName + ".FlutterSecureStoragePluginKey"

    /** Unwraps a key wrapped with the public key, as a secret key of the given algorithm. */
    open fun unwrap(wrappedKey: ByteArray, algorithm: String): Key {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        val privateKey = keyStore.getKey(keyAlias, null) as? PrivateKey
            ?: throw Exception("No key found under alias: $keyAlias")
        val cipher = getRSACipher()
        cipher.init(Cipher.UNWRAP_MODE, privateKey, getAlgorithmParameterSpec())
        return cipher.unwrap(wrappedKey, algorithm, Cipher.SECRET_KEY)
    }

    open fun getRSACipher(): Cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")

    /** PKCS#1 padding needs no parameters. */
    open fun getAlgorithmParameterSpec(): AlgorithmParameterSpec? = null
}
