/*
 * Creates an engine object for an algorithm name.
 */
package crypto2;

import java.security.GeneralSecurityException;

public interface ProviderLookup {
    Object create(String name) throws GeneralSecurityException;
}
