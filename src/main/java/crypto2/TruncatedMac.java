/*
 * Tagger that cuts MacPrimitive output to tagSize bytes and checks a tag by computing it again.
 */
package crypto2;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import proxy.Tagger;
import re.MacPrimitive;

public final class TruncatedMac implements Tagger {
    public final MacPrimitive mac;
    public final int tagSize;

    public TruncatedMac(MacPrimitive mac, int tagSize) throws GeneralSecurityException {
        super();
        this.mac = mac;
        this.tagSize = tagSize;
        // Tag sizes under 10 bytes are rejected before any MAC work.
        if (tagSize < 10) {
            throw new InvalidAlgorithmParameterException("tag size too small, need at least 10 bytes");
        }
        // Computing a tag over empty input makes a mac or tagSize that cannot work fail here in
        // the constructor instead of at first use.
        mac.computeMac(new byte[0], tagSize);
    }

    @Override
    public final void verify(byte[] tag, byte[] data) throws GeneralSecurityException {
        // MessageDigest.isEqual returns false when the lengths differ, so a tag of the wrong size
        // also gives "invalid MAC".
        if (!MessageDigest.isEqual(this.computeTag(data), tag)) {
            throw new GeneralSecurityException("invalid MAC");
        }
    }

    @Override
    public final byte[] computeTag(byte[] data) throws GeneralSecurityException {
        return this.mac.computeMac(data, this.tagSize);
    }
}
