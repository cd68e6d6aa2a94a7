package identityclient

import android.os.IBinder
import android.os.Parcel
import com.google.android.gms.internal.identity_credentials.zza

/**
 * Client-side proxy of the identity-credentials binder service: callers write the parcel after the
 * interface token themselves and send it with a transaction code.
 */
class IdentityServiceProxy(remote: IBinder) : zza(remote, DESCRIPTOR), IdentityService {
    public override fun obtainAndWriteInterfaceToken(): Parcel = super.obtainAndWriteInterfaceToken()

    public override fun transactAndReadExceptionReturnVoid(code: Int, data: Parcel) {
        super.transactAndReadExceptionReturnVoid(code, data)
    }

    companion object {
        const val DESCRIPTOR = "com.google.android.gms.identitycredentials.internal.IIdentityCredentialService"
    }
}
