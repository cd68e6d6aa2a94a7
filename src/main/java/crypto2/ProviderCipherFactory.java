/*
 * Creates an engine object, looked up by algorithm name, from a given java.security.Provider.
 */
package crypto2;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import javax.crypto.NoSuchPaddingException;

public interface ProviderCipherFactory {
    Object create(String name, Provider provider) throws NoSuchAlgorithmException, NoSuchPaddingException;
}
