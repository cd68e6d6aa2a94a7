package identityclient

import android.os.IInterface

/** The identity-credentials binder service (IIdentityCredentialService) as the client sees it. */
interface IdentityService : IInterface
