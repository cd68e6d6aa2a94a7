/*
 * Turns one identity-credentials binder answer into the outcome of a Play services task. The
 * caller builds a stub with a kind and a TaskCompletionSource and passes it to the service. When
 * the service calls back, the method for that request completes the source.
 * TaskUtil.setResultOrApiException makes the response the task's result when the status is a
 * success. Otherwise it fails the task with an ApiException built from the status. A stub answers
 * only one request, so it completes its source at most once through the method that matches its
 * kind.
 */
package identityclient

import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.TaskUtil
import com.google.android.gms.identitycredentials.ClearCredentialStateResponse
import com.google.android.gms.identitycredentials.SignalCredentialStateResponse
import com.google.android.gms.identitycredentials.*
import com.google.android.gms.identitycredentials.internal.IIdentityCredentialCallbacks
import com.google.android.gms.tasks.TaskCompletionSource

/**
 * Binder callback of one identity-credentials request; [kind] names the request it answers
 * (0 = clear credential state, 3 = signal credential state), and the service's status and response
 * complete [source].
 */
class ResultCallbackStub(private val kind: Int, private val source: TaskCompletionSource<*>) : IIdentityCredentialCallbacks.Stub() {
    /**
     * source is star-projected, so this cast only satisfies the compiler; generics are erased and
     * nothing is checked at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onClearCredentialState(status: Status, response: ClearCredentialStateResponse?) {
        // This acts only with kind 0; a stub built with kind 3 ignores this answer and leaves
        // source untouched.
        if (kind == 0) TaskUtil.setResultOrApiException(status, response, source as TaskCompletionSource<ClearCredentialStateResponse?>)
    }

    /**
     * This is the same unchecked cast, here to the signal response type.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onSignalCredentialState(status: Status, response: SignalCredentialStateResponse?) {
        // This acts only with kind 3; with kind 0 it does nothing, so a mismatched answer never
        // completes the task.
        if (kind == 3) TaskUtil.setResultOrApiException(status, response, source as TaskCompletionSource<SignalCredentialStateResponse?>)
    }

    // The service answers these requests' callbacks only; any other answer is unexpected, as in the library's own base callbacks.
    override fun onGetCredential(status: Status, response: PendingGetCredentialHandle?): Unit = throw UnsupportedOperationException()
    override fun onRegisterCredentials(status: Status, response: RegistrationResponse?): Unit = throw UnsupportedOperationException()
    override fun onClearRegistry(status: Status, response: ClearRegistryResponse?): Unit = throw UnsupportedOperationException()
    override fun onImportCredentials(status: Status, response: PendingImportCredentialsHandle?): Unit = throw UnsupportedOperationException()
    override fun onRegisterExport(status: Status, response: RegisterExportResponse?): Unit = throw UnsupportedOperationException()
    /**
     * CreateCredentialResponse here is the identity-credentials type from the wildcard import, not
     * the androidx one.
     */
    override fun onCreateCredential(status: Status, response: CreateCredentialResponse?): Unit = throw UnsupportedOperationException()
    override fun onCreateCredentialV2(status: Status, response: CreateCredentialHandle?): Unit = throw UnsupportedOperationException()
    override fun onRegisterCreationOptions(status: Status, response: RegisterCreationOptionsResponse?): Unit = throw UnsupportedOperationException()
    override fun onClearExport(status: Status, response: ClearExportResponse?): Unit = throw UnsupportedOperationException()
    /**
     * None of these throwing methods touch source, so an unexpected answer leaves the task
     * incomplete.
     */
    override fun onImportCredentialsForDeviceSetup(status: Status, response: ImportCredentialsForDeviceSetupResponse?): Unit = throw UnsupportedOperationException()
    override fun onExportCredentialsToDeviceSetup(status: Status, response: ExportCredentialsToDeviceSetupResponse?): Unit = throw UnsupportedOperationException()
    override fun onGetCredentialTransferCapabilities(status: Status, response: CredentialTransferCapabilities?): Unit = throw UnsupportedOperationException()
    override fun onClearCreationOptions(status: Status, response: ClearCreationOptionsResponse?): Unit = throw UnsupportedOperationException()
}
