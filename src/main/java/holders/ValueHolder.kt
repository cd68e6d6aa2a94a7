package holders

import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.restorecredential.E2eeUnavailableException
import org.json.JSONException
import passkeyapi.RestoreCallback
import passkeys.MultiHolder

/**
 * Three values and a flag. Built with (owner, callback, backup, requestJson) it is the callback of
 * a restore-credential creation: primary is the passkeys holder, secondary the RestoreCallback,
 * tertiary the request JSON and flag whether cloud backup was asked for. Built with
 * (a, b, c, flag) it only holds the values.
 */
class ValueHolder : CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> {
    @JvmField
    var primary: Any?
    @JvmField
    var secondary: Any?
    @JvmField
    var tertiary: Any?
    @JvmField
    var flag: Boolean

    constructor(owner: Any?, callback: Any?, flag: Boolean, requestJson: Any?) {
        primary = owner
        secondary = callback
        tertiary = requestJson
        this.flag = flag
    }

    constructor(primary: Any?, secondary: Any?, tertiary: Any?, flag: Boolean) {
        this.primary = primary
        this.secondary = secondary
        this.tertiary = tertiary
        this.flag = flag
    }

    /** The response JSON has the form of a registration response and is parsed as one. */
    override fun onResult(result: CreateCredentialResponse) {
        val callback = secondary as RestoreCallback
        val json = result.data.getString("androidx.credentials.BUNDLE_KEY_CREATE_RESTORE_CREDENTIAL_RESPONSE")
        val registration = try {
            MultiHolder.parseAttestation(json)
        } catch (e: JSONException) {
            callback.onError(e)
            return
        }
        callback.onSuccess(registration)
    }

    /**
     * When cloud backup was asked for but end-to-end encryption is not available, the creation
     * is started again without backup; any other failure goes to the callback.
     */
    override fun onError(e: CreateCredentialException) {
        val callback = secondary as RestoreCallback
        if (flag && e is E2eeUnavailableException) {
            (primary as MultiHolder).startRestoreCredentialCreation(tertiary as String, false, callback)
            return
        }
        callback.onError(e)
    }
}
