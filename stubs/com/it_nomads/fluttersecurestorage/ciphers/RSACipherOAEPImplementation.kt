// Stand-in for flutter_secure_storage's RSACipherOAEPImplementation (com.it_nomads.fluttersecurestorage.ciphers), a Flutter plugin that no registry serves.
package com.it_nomads.fluttersecurestorage.ciphers

import android.content.Context
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.MGF1ParameterSpec
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

/** The RSA key cipher with OAEP padding (SHA-256 digest, MGF1 mask) instead of PKCS#1. */
class RSACipherOAEPImplementation(context: Context) : RSACipher18Implementation(context) {
    override fun getRSACipher(): Cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")

    override fun getAlgorithmParameterSpec(): AlgorithmParameterSpec? =
        OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT)
}
