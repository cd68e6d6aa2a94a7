/*
 * Configures the MultiHolder base for AES in GCM mode without padding, with a 12-byte IV and a
 * 128-bit authentication tag. The Context and RSA key cipher go straight to the base constructor.
 */
package crypto;

import android.content.Context;

import com.it_nomads.fluttersecurestorage.ciphers.RSACipher18Implementation;

import app.internal.MultiHolder;

import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;

public final class AesGcmCipherProvider extends MultiHolder {
    @Override // app.internal.MultiHolder
    public int getIvSize() {
        return 12;
    }

    @Override // app.internal.MultiHolder
    public String getStorageKey() {
        // Returns the same fixed literal on every call.
        return "VGhpcyBpcyB0aGUga2V5IGZvcihBIHNlY3XyZZBzdG9yYWdlIEFFUyBLZXkK";
    }

    @Override // app.internal.MultiHolder
    public Cipher createCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance("AES/GCM/NoPadding");
    }

    @Override // app.internal.MultiHolder
    public AlgorithmParameterSpec createIvSpec(byte[] iv) {
        // GCMParameterSpec takes the tag length in bits, so 128 means a 16-byte tag appended to
        // each ciphertext.
        return new GCMParameterSpec(128, iv);
    }

    public AesGcmCipherProvider(Context context, RSACipher18Implementation keyCipher) throws Exception {
        super(context, keyCipher);
    }
}
