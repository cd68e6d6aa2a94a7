/*
 * Connects to the Play services restore-credential service and wraps the binder it returns so
 * requests can be written to it. The GmsClient base class does the connecting, using the start
 * action and descriptor given here, and reports success or failure to the callbacks passed in.
 */
package app.core4

import android.content.Context
import android.os.IBinder
import android.os.Looper
import com.google.android.gms.common.api.internal.ConnectionCallbacks
import com.google.android.gms.common.api.internal.OnConnectionFailedListener
import com.google.android.gms.common.internal.ClientSettings
import com.google.android.gms.common.internal.GmsClient

/**
 * Connection to Google Play services' restore-credential service; its getService() answers the
 * [CredentialServiceProxy] that the RemoteCalls write their requests to.
 */
class CredentialGmsClient(
    context: Context,
    looper: Looper,
    clientSettings: ClientSettings,
    connectionCallbacks: ConnectionCallbacks,
    connectionFailedListener: OnConnectionFailedListener,
) : GmsClient<CredentialService>(context, looper, 381, clientSettings, connectionCallbacks, connectionFailedListener) {
    /**
     * Each new binder is wrapped in a proxy that marshals calls under the service descriptor.
     */
    override fun createServiceInterface(binder: IBinder): CredentialService =
        CredentialServiceProxy(binder, CredentialService.DESCRIPTOR)

    /**
     * This descriptor must match the one the proxy is built with in createServiceInterface.
     */
    override fun getServiceDescriptor(): String = CredentialService.DESCRIPTOR

    override fun getStartServiceAction(): String =
        "com.google.android.gms.auth.blockstore.restorecredential.service.START_RESTORE_CRED"

    override fun getMinApkVersion(): Int = 17895000

    override fun getUseDynamicLookup(): Boolean = true

    override fun usesClientTelemetry(): Boolean = true
}
