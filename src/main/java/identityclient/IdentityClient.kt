/*
 * Connects to Play services' identity-credentials service through GmsClient, which calls these
 * overrides to find, bind, version-check and wrap the service before any request is sent.
 */
package identityclient

import android.content.Context
import android.os.IBinder
import android.os.Looper
import com.google.android.gms.common.internal.ClientSettings
import com.google.android.gms.common.internal.GmsClient
import com.google.android.gms.common.api.internal.ConnectionCallbacks
import com.google.android.gms.common.api.internal.OnConnectionFailedListener

/**
 * Connection to Google Play services' identity-credentials service; its [getService] answers the
 * [IdentityServiceProxy] that the RemoteCalls write their requests to.
 */
class IdentityClient(
    context: Context,
    looper: Looper,
    clientSettings: ClientSettings,
    connectionCallbacks: ConnectionCallbacks,
    connectionFailedListener: OnConnectionFailedListener,
) : GmsClient<IdentityService>(context, looper, 352, clientSettings, connectionCallbacks, connectionFailedListener) {
    /**
     * Wraps the bound binder so each request goes out as a parcel headed by DESCRIPTOR.
     */
    override fun createServiceInterface(binder: IBinder): IdentityService = IdentityServiceProxy(binder)

    /**
     * The same descriptor the proxy writes as its interface token.
     */
    override fun getServiceDescriptor(): String = IdentityServiceProxy.DESCRIPTOR

    /**
     * The intent action GmsClient binds with to reach the service.
     */
    override fun getStartServiceAction(): String = "com.google.android.gms.identitycredentials.service.START"

    /**
     * GmsClient checks the installed Play services version against this before it connects.
     */
    override fun getMinApkVersion(): Int = 17895000

    override fun getUseDynamicLookup(): Boolean = true

    override fun usesClientTelemetry(): Boolean = true
}
