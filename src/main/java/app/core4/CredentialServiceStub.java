/*
 * Abstract service-side base for CredentialService, built on the inherited base class and
 * constructed with a null argument.
 */
package app.core4;

import com.google.android.gms.internal.auth_blockstore.zzb;

public abstract class CredentialServiceStub extends zzb implements CredentialService {
    public static final int VALUE = 0;

    protected CredentialServiceStub() {
        super(null);
    }
}
