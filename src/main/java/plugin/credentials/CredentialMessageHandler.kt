/*
 * Turns a Flutter channel message into one Android credential call, chosen by the fixed operation
 * index given when the handler is built. Each branch reads positional arguments from the message
 * list, wraps the channel reply in a ReplyWrapper around a fresh list, and passes that wrapper to
 * an async Credential Manager or FIDO2 call. The plugin must be a MultiHolder whose first element
 * is a PluginHost, which supplies the activity or application context. The passkey create and get
 * branches store a new CancellationSignal on the plugin, and operation 7 later cancels and clears
 * it.
 */
package plugin.credentials

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialOption
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPasswordOption
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.GetRestoreCredentialOption
import androidx.credentials.SignalAllAcceptedCredentialIdsRequest
import androidx.credentials.SignalUnknownCredentialRequest
import app.bridge2.DelegatingAdapter
import app.exec.RequestOptions2
import app.media2.CredentialResultCallback
import app.media2.TaggedHandler
import app.media5.CameraMediaManager
import com.google.android.gms.fido.fido2.Fido2ApiClient
import com.google.android.gms.tasks.Task
import io.flutter.plugin.common.BasicMessageChannel
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import passkeyapi.AuthenticatorSelection
import passkeyapi.PasskeyRequests
import passkeyapi.PluginHost
import passkeyapi.RelyingParty
import passkeyapi.ReplyWrapper
import passkeyapi.UserEntity
import passkeys.MultiHolder

// Dispatches one credential channel message; the operation index selects the request kind.
class CredentialMessageHandler(val plugin: PasskeyRequests, val operation: Int) : BasicMessageChannel.MessageHandler<Any?> {
    /**
     * Operations 0, 2, 3 and 7 ignore the message, but the others cast it to an ArrayList and
     * index into it. A message of another type or a shorter list throws inside this method instead
     * of reaching the reply.
     */
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {

        when (operation) {
            0 -> {
                var wrapped = arrayListOf<Any?>()
                var result = ReplyWrapper(wrapped, reply)

                // Unlike operation 1, there is no fallback here: if activityContext throws, the
                // exception leaves onMessage and no reply is sent.
                var context = ((plugin as MultiHolder).first as PluginHost).activityContext().applicationContext
                // The FIDO2 client is built with the default exception mapper on the main looper.
                var client = Fido2ApiClient(context)
                // Remote read call with its required feature and method key.
                var task: Task<*> = client.isUserVerifyingPlatformAuthenticatorAvailable()
                // Both listeners wrap the same ReplyWrapper, and a Task fires either its success
                // or its failure listeners, so the reply is sent through one path only.
                task.addOnSuccessListener(TaskResultListener(result))
                task.addOnFailureListener(TaskResultListener(result))
            }
            1 -> {
                var wrapped = arrayListOf<Any?>()
                var args = message as ArrayList<*>
                var rpId = args[0] as String?
                var challenge = args[1] as String?
                var timeoutMillis = args[2] as Long?
                var userVerification = args[3] as String?
                val hybridOnly = args[4] as List<*>?

                var callback = ReplyWrapper(wrapped, reply)
                // This local shadows the constructor property, which is why the property is
                // reached through the qualified this.
                var plugin = this@CredentialMessageHandler.plugin as MultiHolder
                val requestJson: String
                try {
                    // If building the options throws JSONException, the error goes to the callback
                    // and the method returns before any context or manager is created.
                    requestJson = MultiHolder.buildGetOptions(rpId, challenge, timeoutMillis, userVerification, hybridOnly).toString()
                } catch (e: JSONException) {
                    callback.onError(e)
                    return
                }
                var holder = plugin.first as PluginHost
                // Falls back to the application context when no activity is attached.
                var context: Context = try {
                    holder.activityContext()
                } catch (e: IllegalStateException) {
                    // A missing application context in this fallback throws IllegalStateException,
                    // which is not caught here.
                    holder.appContext ?: throw IllegalStateException("Application context not found")
                }
                var manager = CredentialManager.create(context)
                var options = ArrayList<CredentialOption>()
                var requestData = Bundle()
                requestData.putString("androidx.credentials.BUNDLE_KEY_GET_RESTORE_CREDENTIAL_REQUEST", requestJson)
                var candidateQueryData = Bundle()
                var allowedProviders = emptySet<android.content.ComponentName>()
                // The restore option wraps the same request JSON that is validated just below.
                var restoreOption = GetRestoreCredentialOption(requestJson)
                // An empty string fails without parsing because of the short-circuit. Otherwise
                // the text must parse as a JSON object: "{}" passes, while "[]" or "abc" sets this
                // to false.
                var isValidJson = requestJson.length != 0 && try {
                    JSONObject(requestJson)
                    true
                } catch (e: Exception) {
                    false
                }
                // This failure is thrown out of onMessage rather than passed to the callback,
                // unlike the JSON build error above.
                if (!isValidJson) {
                    throw IllegalArgumentException("requestJson must not be empty, and must be a valid JSON")
                }
                options.add(restoreOption)
                var optionList = options.toList()
                // The request carries only the restore option. Null is passed where the other
                // branches pass a stored CancellationSignal, so operation 7 cannot cancel this
                // call.
                manager.getCredentialAsync(context, GetCredentialRequest(optionList, null, false), null, RequestOptions2(3), DelegatingAdapter(callback))
            }
            2 -> {
                var wrapped = arrayListOf<Any?>()
                var callback = ReplyWrapper(wrapped, reply)
                // This branch uses only the application context, with no activity lookup, and
                // throws if it is null.
                var context = ((plugin as MultiHolder).first as PluginHost).appContext
                    ?: throw IllegalStateException("Application context not found")
                var manager = CredentialManager.create(context)

                // The clear request is typed for restore credentials; its outcome is delivered
                // through the tagged handler that wraps the callback.
                manager.clearCredentialStateAsync(ClearCredentialStateRequest("androidx.credentials.TYPE_CLEAR_RESTORE_CREDENTIAL"), null, RequestOptions2(3), TaggedHandler(callback, 14))
            }
            3 -> {
                var wrapped = arrayListOf<Any?>()
                // Replies with a list holding just true, without any platform call.
                wrapped.add(0, true)
                reply.reply(wrapped)
            }
            4 -> {
                var wrapped = arrayListOf<Any?>()
                var args = message as ArrayList<*>
                var rpId = args[0] as String?
                var rpName = args[1] as RelyingParty
                var userId = args[2] as UserEntity
                var userName = args[3] as AuthenticatorSelection?
                val userDisplayName = args[4] as List<*>?
                var timeoutMillis = args[5] as Long?
                var challenge = args[6] as String?
                val excludedIds = args[7] as List<*>
                // Index 8 is a JSON string passed to addPrfExtension together with the options
                // object, while index 9 is the boolean flag.
                var requestJson = args[8] as String?
                var prfEnabled = args[9] as Boolean?

                var callback = ReplyWrapper(wrapped, reply)
                var plugin = this@CredentialMessageHandler.plugin as MultiHolder
                try {
                    var options = MultiHolder.buildCreateOptions(rpId, rpName, userId, userName, userDisplayName, timeoutMillis, challenge, excludedIds)
                    // The extension step receives the options object before it is serialised on
                    // the next line, so anything it adds to that object is part of optionsJson.
                    MultiHolder.addPrfExtension(requestJson, options)
                    var optionsJson = options.toString()
                    var activity: Activity = (plugin.first as PluginHost).activityContext()
                    var manager = CredentialManager.create(activity)
                    // A null flag at index 9 throws NullPointerException here; the catch below
                    // handles only JSONException, so the exception leaves onMessage.
                    var preferImmediatelyAvailable: Boolean = prfEnabled!!
                    // The same flag feeds isConditional on the create request and is also passed
                    // to the result handler below.
                    var request = CreatePublicKeyCredentialRequest(optionsJson, isConditional = preferImmediatelyAvailable)
                    var signal = CancellationSignal()
                    // The new signal replaces any signal stored by an earlier request, so
                    // operation 7 cancels only the most recent one.
                    plugin.cancellationSignal = signal
                    manager.createCredentialAsync(activity, request, signal, RequestOptions2(3), MultiHolder(7, callback, prfEnabled))
                } catch (e: JSONException) {
                    callback.onError(e)
                }
            }
            5 -> {
                var wrapped = arrayListOf<Any?>()
                var args = message as ArrayList<*>
                var rpId = args[0] as String?
                var challenge = args[1] as String?
                var timeoutMillis = args[2] as Long?
                var userVerification = args[3] as String?
                val hybridOnly = args[4] as List<*>?
                var prfEnabled = args[5] as Boolean?
                var requestJson = args[6] as String?

                var callback = ReplyWrapper(wrapped, reply)
                var plugin = this@CredentialMessageHandler.plugin as MultiHolder
                try {
                    val optionsJson = MultiHolder.buildGetOptions(rpId, challenge, timeoutMillis, userVerification, hybridOnly)
                    MultiHolder.addPrfExtension(requestJson, optionsJson)
                    var requestText = optionsJson.toString()
                    var activity: Activity = (plugin.first as PluginHost).activityContext()
                    var manager = CredentialManager.create(activity)
                    var options = ArrayList<CredentialOption>()
                    options.add(GetPublicKeyCredentialOption(requestText))
                    // A null flag becomes false here, whereas operations 4 and 6 throw on a null
                    // flag.
                    var preferImmediatelyAvailable = prfEnabled ?: false
                    var request = GetCredentialRequest(options.toList(), null, preferImmediatelyAvailable)
                    var signal = CancellationSignal()
                    // The signal is stored before the request starts, so a cancel message that
                    // arrives while the request runs can reach it.
                    plugin.cancellationSignal = signal

                    manager.getCredentialAsync(activity, request, signal, RequestOptions2(3), TaggedHandler(callback, 13))
                } catch (e: JSONException) {
                    // As in operations 1, 4 and 6, a JSON failure here is passed to the callback.
                    callback.onError(e)
                }
            }
            6 -> {
                var wrapped = arrayListOf<Any?>()
                var args = message as ArrayList<*>
                var rpId: String? = args[0] as String?
                var challenge: String? = args[1] as String?
                var timeoutMillis = args[2] as Long?
                var userVerification = args[3] as String?
                var hybridOnly = args[4] as List<*>?

                var requestJson = args[5] as String?
                var prfEnabled = args[6] as Boolean?

                var callback = ReplyWrapper(wrapped, reply)
                var plugin = this@CredentialMessageHandler.plugin as MultiHolder
                var options = ArrayList<CredentialOption>()
                var emptyValues = emptySet<String>()
                var requestData = Bundle()
                requestData.putStringArrayList("androidx.credentials.BUNDLE_KEY_ALLOWED_USER_IDS", ArrayList<String>(emptyValues))
                var candidateQueryData = Bundle()
                candidateQueryData.putStringArrayList("androidx.credentials.BUNDLE_KEY_ALLOWED_USER_IDS", ArrayList<String>(emptyValues))
                // The password option is always the first entry, built with empty sets, so the
                // request is never empty even when no passkey option follows.
                options.add(GetPasswordOption(emptyValues, false, emptySet()))
                // This non-null assertion runs before any request is built, so a null flag at
                // index 6 throws before the passkey JSON is attempted.
                var preferImmediatelyAvailable: Boolean = prfEnabled!!

                // A passkey option is only added when both relying party and challenge are present.
                if (rpId != null && challenge != null) {
                    try {
                        val optionsJson = MultiHolder.buildGetOptions(rpId, challenge, timeoutMillis, userVerification, hybridOnly)
                        MultiHolder.addPrfExtension(requestJson, optionsJson)
                        val prfGetOption = GetPublicKeyCredentialOption(optionsJson.toString())
                        options.add(prfGetOption)
                    } catch (e: JSONException) {
                        callback.onError(e)
                        return
                    }
                }
                // No application-context fallback here: a missing activity context propagates out
                // of onMessage.
                var activity: Activity = (plugin.first as PluginHost).activityContext()
                var manager = CredentialManager.create(activity)
                // The stored signal is read back on the next call line and passed to the request,
                // tying this request to operation 7.
                plugin.cancellationSignal = CancellationSignal()
                var optionList = options.toList()
                manager.getCredentialAsync(activity, GetCredentialRequest(optionList, null, preferImmediatelyAvailable), plugin.cancellationSignal as CancellationSignal?, RequestOptions2(3),
                    CredentialResultCallback(callback))
            }
            7 -> {
                var wrapped = arrayListOf<Any?>()
                var plugin = this@CredentialMessageHandler.plugin as MultiHolder
                // If no signal is stored, nothing is cancelled and the branch still replies
                // normally.
                var signal = plugin.cancellationSignal as CancellationSignal?
                if (signal != null) {
                    signal.cancel()
                    // Clearing the field means a second cancel message finds null and does not
                    // call cancel on an already cancelled signal.
                    plugin.cancellationSignal = null
                }
                wrapped.add(0, null)
                // Both the cancel path and the no-signal path reply with a single null element.
                reply.reply(wrapped)
            }
            8 -> {
                var plugin = plugin as MultiHolder
                var wrapped = arrayListOf<Any?>()
                var args = message as ArrayList<*>
                var rpId = args[0] as String?
                var credentialIdBase64Url = args[1] as String?

                var callback = ReplyWrapper(wrapped, reply)
                try {
                    var options = JSONObject()
                    // With org.json, putting a null value removes the key. For example, a null
                    // rpId gives {"credentialId":"..."} with no rpId field.
                    options.put("rpId", rpId)
                    options.put("credentialId", credentialIdBase64Url)
                    // The unknown-credential request is handed to the plugin together with the
                    // wrapped reply, which receives the outcome.
                    plugin.signalCredentialState(SignalUnknownCredentialRequest(options.toString()), callback)
                } catch (e: JSONException) {
                    callback.onError(e)
                }
            }
            9 -> {
                var plugin = plugin as MultiHolder
                var wrapped = arrayListOf<Any?>()
                var args = message as ArrayList<*>
                var rpId = args[0] as String?
                var userId = args[1] as String?
                var allAcceptedCredentialIds = args[2] as List<*>?

                var callback = ReplyWrapper(wrapped, reply)
                try {
                    var options = JSONObject()
                    options.put("rpId", rpId)
                    options.put("userId", userId)
                    // The accepted IDs are copied into a JSONArray under
                    // "allAcceptedCredentialIds"; null rpId or userId drop their keys, as in
                    // operation 8.
                    options.put("allAcceptedCredentialIds", JSONArray(allAcceptedCredentialIds))
                    // The same plugin helper as operation 8 is used, with the all-accepted-IDs
                    // request type.
                    plugin.signalCredentialState(SignalAllAcceptedCredentialIdsRequest(options.toString()), callback)
                } catch (e: JSONException) {
                    callback.onError(e)
                }
            }
            else -> {
                // Every index outside 0 to 9 lands here, including negative values, and is treated
                // as a restore-credential creation.
                var wrapped = arrayListOf<Any?>()
                var args = message as ArrayList<*>
                var rpId = args[0] as String?
                var rpName = args[1] as RelyingParty
                var userId = args[2] as UserEntity
                var userName = args[3] as AuthenticatorSelection?
                val userDisplayName = args[4] as List<*>?
                var timeoutMillis = args[5] as Long?
                var challenge = args[6] as String?
                val excludedIds = args[7] as List<*>
                // This branch reads nine arguments: index 8 is the boolean flag, and there is no
                // extension JSON string as in operation 4.
                var prfEnabled = args[8] as Boolean?

                var callback = ReplyWrapper(wrapped, reply)
                var plugin = this@CredentialMessageHandler.plugin as MultiHolder
                val optionsJson: String
                try {
                    // The options are serialised straight away with no PRF extension step; a JSON
                    // error is reported through the callback and stops the branch.
                    optionsJson = MultiHolder.buildCreateOptions(rpId, rpName, userId, userName, userDisplayName, timeoutMillis, challenge, excludedIds).toString()
                } catch (e: JSONException) {
                    callback.onError(e)
                    return
                }
                // A null flag throws NullPointerException here. Otherwise the plugin's
                // restore-creation method takes the JSON, the flag and the wrapped reply.
                plugin.startRestoreCredentialCreation(optionsJson, prfEnabled!!, callback)
            }
        }
    }
}
