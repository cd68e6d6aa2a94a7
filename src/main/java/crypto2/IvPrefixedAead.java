/*
 * Encrypt-then-MAC authenticated encryption. encrypt draws a random iv, writes it in front of the
 * SegmentCipher output and appends a tag from the Tagger. decrypt takes the last tagSize bytes as
 * the tag, checks it over the same input layout, and only after that reads the iv and decrypts the
 * rest. The cipher field must be a SegmentCipher at run time, because both paths cast it. A null
 * aad is treated as empty in both directions, so null and an empty array give the same tag.
 */
package crypto2;

import c3.ToastHelper;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import proxy.Aead;
import proxy.Tagger;
import unnamed.StringFormat;

public final class IvPrefixedAead implements Aead {
    public final CounterKind cipher;
    public final Tagger tagger;
    public final int tagSize;

    public IvPrefixedAead(CounterKind cipher, Tagger tagger, int tagSize) {
        super();
        this.cipher = cipher;
        this.tagger = tagger;
        this.tagSize = tagSize;
    }

    @Override
    public final byte[] encrypt(byte[] plaintext, byte[] aad) throws GeneralSecurityException {
        SegmentCipher segmentCipher = (SegmentCipher) this.cipher;
        int ivSize = segmentCipher.ivSize;
        // Caps the plaintext so that plaintext.length + ivSize still fits an int array size; with
        // a 16-byte iv the limit is 2147483631.
        int maxLength = Integer.MAX_VALUE - ivSize;
        if (plaintext.length > maxLength) {
            throw new GeneralSecurityException(StringFormat.joinInt(maxLength, "plaintext length can not exceed "));
        }
        byte[] ciphertext = new byte[plaintext.length + ivSize];
        byte[] iv = SecureRandomUtil.randomBytes(ivSize);
        System.arraycopy(iv, 0, ciphertext, 0, ivSize);
        // Output starts at offset ivSize, so the iv prefix copied in just above is left in place.
        segmentCipher.crypt(plaintext, 0, plaintext.length, ciphertext, segmentCipher.ivSize, iv, true);
        if (aad == null) {
            aad = new byte[0];
        }
        byte[][] segments = new byte[2][];
        // The tag covers the aad, the iv-prefixed ciphertext and the aad length in bits.
        byte[][] macInput = new byte[3][];
        ByteBuffer buffer = ByteBuffer.allocate(8);
        int aadLength = aad.length;
        macInput[0] = aad;
        macInput[1] = ciphertext;
        // ByteBuffer is big-endian by default, so 5 bytes of aad give the eight-byte value 40.
        macInput[2] = Arrays.copyOf(buffer.putLong(aadLength * 8L).array(), 8);
        segments[0] = ciphertext;
        // The result is the iv-prefixed ciphertext followed by the tag, which is the layout
        // decrypt splits apart.
        segments[1] = this.tagger.computeTag(ToastHelper.concat(macInput));
        return ToastHelper.concat(segments);
    }

    @Override
    public final byte[] decrypt(byte[] ciphertext, byte[] aad) {
        try {
            int tagSize = this.tagSize;
            // Only the tag length is checked here; the iv length is checked after the tag has been
            // accepted.
            if (ciphertext.length < tagSize) {
                throw new GeneralSecurityException("ciphertext too short");
            }
            byte[] body = Arrays.copyOfRange(ciphertext, 0, ciphertext.length - tagSize);
            byte[] tag = Arrays.copyOfRange(ciphertext, ciphertext.length - tagSize, ciphertext.length);
            if (aad == null) {
                aad = new byte[0];
            }
            byte[][] macInput = new byte[3][];
            ByteBuffer buffer = ByteBuffer.allocate(8);
            int aadLength = aad.length;
            macInput[0] = aad;
            macInput[1] = body;
            macInput[2] = Arrays.copyOf(buffer.putLong(aadLength * 8L).array(), 8);
            // verify reports a bad tag by throwing, as TruncatedMac does, so nothing is decrypted
            // unless it returns.
            this.tagger.verify(tag, ToastHelper.concat(macInput));
            SegmentCipher segmentCipher = (SegmentCipher) this.cipher;
            int ivSize = segmentCipher.ivSize;
            // A body that passes the tag check can still be shorter than the iv, for example when
            // the tag was made over a short body.
            if (body.length < ivSize) {
                throw new GeneralSecurityException("ciphertext too short");
            }
            byte[] iv = new byte[ivSize];
            System.arraycopy(body, 0, iv, 0, ivSize);
            int offset = segmentCipher.ivSize;
            byte[] plaintext = new byte[body.length - offset];
            segmentCipher.crypt(body, offset, body.length - offset, plaintext, 0, iv, false);
            return plaintext;
        } catch (Throwable throwable) {
            // Every throwable, including the checked GeneralSecurityException, leaves decrypt
            // unchanged and unwrapped.
            throw rethrow(throwable);
        }
    }

    /**
     * The cast to the type variable is unchecked and erased, so this throws the original object
     * even though decrypt declares no checked exceptions.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
