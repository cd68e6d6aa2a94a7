package domerrors;

import androidx.credentials.exceptions.publickeycredential.SignalCredentialStateException;
import androidx.credentials.exceptions.publickeycredential.SignalCredentialStateProviderConfigurationException;

/**
 * A credential-state signal failed because the device has no Credential Manager provider; its type
 * is the provider-configuration one (the constructor is Kotlin internal to AndroidX, so this is Java).
 */
public class NoProviderError extends SignalCredentialStateException {
    public NoProviderError(CharSequence message) {
        super(SignalCredentialStateProviderConfigurationException.TYPE_SIGNAL_CREDENTIAL_STATE_PROVIDER_CONFIGURATION_EXCEPTION, message);
    }
}
