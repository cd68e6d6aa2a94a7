/*
 * Client-side binder proxy for CredentialService. It hands the binder and descriptor to the
 * inherited base class and exposes that base's token-writing and transact helpers through the
 * CredentialService interface.
 */
package app.core4;

import android.os.IBinder;

import com.google.android.gms.internal.auth_blockstore.zza;

public final class CredentialServiceProxy extends zza implements CredentialService {
    public CredentialServiceProxy(IBinder binder, String descriptor) {
        super(binder, descriptor);
    }

    @Override
    public android.os.Parcel obtainAndWriteInterfaceToken() {
        return super.obtainAndWriteInterfaceToken();
    }

    @Override
    public void transactAndReadExceptionReturnVoid(int code, android.os.Parcel data) throws android.os.RemoteException {
        super.transactAndReadExceptionReturnVoid(code, data);
    }
}
