package credentialclient;

import android.content.Context;
import androidx.credentials.CredentialProvider;
import androidx.credentials.CredentialProviderFactory;

/**
 * Picks the credential provider for a request through AndroidX's CredentialProviderFactory (Kotlin
 * internal to the library, so called from Java); a fallbackToPreU other than 0 lets it fall back to
 * the pre-Android-14 provider.
 */
public class ProviderFactory {
    private final CredentialProviderFactory factory;
    private final int fallbackToPreU;

    public ProviderFactory(Context context, int fallbackToPreU) {
        this.factory = new CredentialProviderFactory(context);
        this.fallbackToPreU = fallbackToPreU;
    }

    /** The best provider for the request, or null when the device has none. */
    public static ProviderHandle providerFor(ProviderFactory factory, Object request) {
        CredentialProvider provider = factory.factory.getBestAvailableProvider(request, factory.fallbackToPreU != 0);
        return provider == null ? null : new ProviderHandle(provider);
    }
}
