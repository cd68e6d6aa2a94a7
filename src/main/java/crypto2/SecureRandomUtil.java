/*
 * Fills a new array of the requested length with bytes from the SecureRandom returned by
 * secureRandomHolder; a size of 0 gives an empty array.
 */
package crypto2;

import com.google.android.gms.common.api.internal.i1_2;

import java.security.SecureRandom;

public abstract class SecureRandomUtil {
    public static final i1_2 secureRandomHolder = new i1_2(12);

    public static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        ((SecureRandom) secureRandomHolder.get()).nextBytes(bytes);
        return bytes;
    }
}
