package app.core4

import android.os.IInterface

/** The restore-credential binder service (IRestoreCredentialService) as the client sees it. */
interface CredentialService : IInterface {
    companion object {
        const val DESCRIPTOR = "com.google.android.gms.auth.blockstore.restorecredential.internal.IRestoreCredentialService"
    }
}
