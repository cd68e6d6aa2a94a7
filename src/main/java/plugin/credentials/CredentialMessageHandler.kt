package plugin.credentials

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import app.media2.CredentialResultCallback
import app.media2.TaggedHandler
import app.media5.CameraMediaManager
import com.google.android.gms.tasks.Task
import executors.RequestOptions2
import io.flutter.plugin.common.BasicMessageChannel
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import passkeys.MultiHolder
import restore.RestoreCredentialCallback

// Dispatches one credential channel message; the operation index selects the request kind.
class CredentialMessageHandler(val plugin: DispatchHolder, val operation: Int) : BasicMessageChannel.MessageHandler<Any?> {
    /**
     * Each branch answers through its own callback wrapping the shared reply and a fresh result
     * list, except operations 3 and 7, which reply directly.
     */
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {

        when (operation) {
            0 -> {
                var wrapped = arrayListOf<Any?>()
                var result = CounterKind(wrapped, reply)

                // Unlike operation 1, there is no application-context fallback here; a failure
                // from requireActivity propagates out of onMessage.
                var context = ((plugin as MultiHolder).activityHolder as ActivityHolder).requireActivity().applicationContext
                var apiVersion = gc.a_2.a
                var api = ic.a_2.a
                var exceptionMapper = com.google.android.gms.common.api.internal.a_2()
                var mainLooper = Looper.getMainLooper()
                var settings = com.google.android.gms.common.api.m(exceptionMapper, mainLooper)
                var apiOptions = com.google.android.gms.common.api.e_2.h0
                var client = ic.a_2(context, null, api, apiOptions, settings)
                // Remote read call with its required feature and method key.
                var callBuilder = com.google.android.gms.common.api.internal.z.a()
                callBuilder.d = CameraMediaManager()
                callBuilder.e = arrayOf<sb.c_2>(gc.b_2.b)
                callBuilder.c = 5411
                var task: Task<*> = client.doRead(callBuilder.a())
                // The same listener type is registered for success and failure, so both outcomes
                // reach the same result wrapper.
                task.addOnSuccessListener(TaskResultListener(result))
                task.addOnFailureListener(TaskResultListener(result))
            }
            1 -> {
                var wrapped = arrayListOf<Any?>()
                // Arguments are positional; a list that is too short or has a wrong element type
                // throws here before any callback exists.
                var args = message as ArrayList<*>
                var rpId = args[0] as String?
                var challenge = args[1] as String?
                var timeoutMillis = args[2] as Long?
                var userVerification = args[3] as String?
                val hybridOnly = args[4] as List<*>?

                var callback = ClusterManager(wrapped, reply)
                var plugin = this@CredentialMessageHandler.plugin as MultiHolder
                val requestJson: String
                try {
                    requestJson = MultiHolder.buildGetOptions(rpId, challenge, timeoutMillis, userVerification, hybridOnly).toString()
                } catch (e: JSONException) {
                    callback.onError(e)
                    // Returning here means no credential request is started when the options
                    // cannot be built.
                    return
                }
                var holder = plugin.activityHolder as ActivityHolder
                // Falls back to the application context when no activity is attached.
                var context: Context = try {
                    // An IllegalStateException from requireActivity is caught, so the request can
                    // proceed without an attached activity.
                    holder.requireActivity()
                } catch (e: IllegalStateException) {
                    holder.applicationContext ?: throw IllegalStateException("Application context not found")
                }
                var manager = n1.k_2.a(context)
                var options = ArrayList<Any>()
                var requestData = Bundle()
                requestData.putString("androidx.credentials.BUNDLE_KEY_GET_RESTORE_CREDENTIAL_REQUEST", requestJson)
                var candidateQueryData = Bundle()
                var allowedProviders = emptySet<android.content.ComponentName>()
                var restoreOption = n1.a0_2("androidx.credentials.TYPE_RESTORE_CREDENTIAL", requestData, candidateQueryData, false, false,
                    allowedProviders, 2000)
                // This check runs after requestJson is built, so an empty or unparsable string
                // throws IllegalArgumentException out of onMessage instead of reaching the
                // callback.
                var isValidJson = requestJson.length != 0 && try {
                    JSONObject(requestJson)
                    true
                } catch (e: Exception) {
                    false
                }
                if (!isValidJson) {
                    throw IllegalArgumentException("requestJson must not be empty, and must be a valid JSON")
                }
                // The option is added only after the JSON check passes.
                options.add(restoreOption)
                var optionList = options.toList()
                manager.d(context, n1.v_2(optionList, false), null, RequestOptions2(3), RestoreCredentialCallback(callback))
            }
            2 -> {
                var wrapped = arrayListOf<Any?>()
                var callback = CountdownConfig(wrapped, reply)
                // Only the application context is needed, so clearing works with no attached
                // activity.
                var context = ((plugin as MultiHolder).activityHolder as ActivityHolder).applicationContext
                    ?: throw IllegalStateException("Application context not found")
                var manager = n1.k_2.a(context)

                manager.b(n1.a_2("androidx.credentials.TYPE_CLEAR_RESTORE_CREDENTIAL"), RequestOptions2(3), TaggedHandler(callback, 14))
            }
            3 -> {
                var wrapped = arrayListOf<Any?>()
                // Always answers true, as a one-element list.
                wrapped.add(0, true)
                reply.reply(wrapped)
            }
            4 -> {
                var wrapped = arrayListOf<Any?>()
                var args = message as ArrayList<*>
                var rpId = args[0] as String?
                var rpName = args[1] as CallState?
                var userId = args[2] as ExternalVideoFrame?
                var userName = args[3] as MenuItemPopup?
                val userDisplayName = args[4] as List<*>?
                var timeoutMillis = args[5] as Long?
                var challenge = args[6] as String?
                val excludedIds = args[7] as List<*>?
                var requestJson = args[8] as String?
                var prfEnabled = args[9] as Boolean?

                var callback = LeaveTask(wrapped, reply)
                var plugin = this@CredentialMessageHandler.plugin as MultiHolder
                try {
                    var options = MultiHolder.buildCreateOptions(rpId, rpName, userId, userName, userDisplayName, timeoutMillis, challenge, excludedIds)
                    // The extension is added to the built options before they are serialized, so
                    // it becomes part of optionsJson.
                    MultiHolder.addPrfExtension(requestJson, options)
                    var optionsJson = options.toString()
                    var activity: Activity = (plugin.activityHolder as ActivityHolder).requireActivity()
                    var manager = n1.k_2.a(activity)
                    // A null prfEnabled throws NullPointerException here before any request is
                    // sent; operation 5 treats null as false instead.
                    var preferImmediatelyAvailable: Boolean = prfEnabled!!
                    var request = n1.e_2(optionsJson, preferImmediatelyAvailable)
                    var signal = CancellationSignal()
                    // Stored so operation 7 can cancel it; a signal stored by an earlier request
                    // is replaced without being cancelled.
                    plugin.cancellationSignal = signal
                    manager.c(activity, request, signal, RequestOptions2(3), MultiHolder(7, callback, prfEnabled))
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

                var callback = FiveFieldBRecord(wrapped, reply)
                var plugin = this@CredentialMessageHandler.plugin as MultiHolder
                try {
                    val optionsJson = MultiHolder.buildGetOptions(rpId, challenge, timeoutMillis, userVerification, hybridOnly)
                    MultiHolder.addPrfExtension(requestJson, optionsJson)
                    var requestText = optionsJson.toString()
                    var activity: Activity = (plugin.activityHolder as ActivityHolder).requireActivity()
                    var manager = n1.k_2.a(activity)
                    var options = ArrayList<Any>()
                    options.add(n1.z(requestText))
                    // A null flag defaults to false here, unlike operations 4 and 6.
                    var preferImmediatelyAvailable = prfEnabled ?: false
                    var request = n1.v_2(options.toList(), preferImmediatelyAvailable)
                    var signal = CancellationSignal()
                    plugin.cancellationSignal = signal

                    manager.d(activity, request, signal, RequestOptions2(3), TaggedHandler(callback, 13))
                } catch (e: JSONException) {
                    // Unlike operations 1, 4 and 6, a JSON failure here is not passed to the
                    // callback; it leaves onMessage as a RuntimeException and the reply is never
                    // sent.
                    throw RuntimeException(e)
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

                var callback = LongPairCRecord(wrapped, reply)
                var plugin = this@CredentialMessageHandler.plugin as MultiHolder
                var options = ArrayList<Any>()
                var emptyValues = emptySet<String>()
                var requestData = Bundle()
                // The same empty allowed-user-ids list goes in both the request and the candidate
                // query bundle.
                requestData.putStringArrayList("androidx.credentials.BUNDLE_KEY_ALLOWED_USER_IDS", ArrayList<String>(emptyValues))
                var candidateQueryData = Bundle()
                candidateQueryData.putStringArrayList("androidx.credentials.BUNDLE_KEY_ALLOWED_USER_IDS", ArrayList<String>(emptyValues))
                options.add(n1.y("android.credentials.TYPE_PASSWORD_CREDENTIAL", requestData, candidateQueryData, false, false,
                    emptyValues, 1000))
                // Read before the passkey branch, so a null prfEnabled fails even for a
                // password-only request.
                var preferImmediatelyAvailable: Boolean = prfEnabled!!

                // A passkey option is only added when both relying party and challenge are present.
                if (rpId != null && challenge != null) {
                    try {
                        val optionsJson = MultiHolder.buildGetOptions(rpId, challenge, timeoutMillis, userVerification, hybridOnly)
                        MultiHolder.addPrfExtension(requestJson, optionsJson)
                        val prfGetOption = n1.z(optionsJson.toString())
                        options.add(prfGetOption)
                    } catch (e: JSONException) {
                        callback.onError(e)
                        return
                    }
                }
                var activity: Activity = (plugin.activityHolder as ActivityHolder).requireActivity()
                var manager = n1.k_2.a(activity)
                // Read back from the plugin below, so the request carries this same signal and
                // operation 7 can cancel it.
                plugin.cancellationSignal = CancellationSignal()
                var optionList = options.toList()
                manager.d(activity, n1.v_2(optionList, preferImmediatelyAvailable), plugin.cancellationSignal as CancellationSignal?, RequestOptions2(3),
                    CredentialResultCallback(callback))
            }
            7 -> {
                var wrapped = arrayListOf<Any?>()
                var plugin = this@CredentialMessageHandler.plugin as MultiHolder
                // Clearing the field after cancel makes a repeated cancel a no-op, and the reply
                // is null whether or not a request was pending.
                var signal = plugin.cancellationSignal as CancellationSignal?
                if (signal != null) {
                    signal.cancel()
                    plugin.cancellationSignal = null
                }
                wrapped.add(0, null)
                reply.reply(wrapped)
            }
            8 -> {
                var plugin = plugin as MultiHolder
                var wrapped = arrayListOf<Any?>()
                var args = message as ArrayList<*>
                var rpId = args[0] as String?
                var credentialIdBase64Url = args[1] as String?

                var callback = LayerKind(wrapped, reply)
                try {
                    var options = JSONObject()
                    // With the Android JSONObject, putting a null value removes the key, so a null
                    // rpId or credential id is omitted rather than written as null.
                    options.put("rpId", rpId)
                    options.put("credentialId", credentialIdBase64Url)
                    plugin.signalCredentialState(n1.i0_2(options.toString()), callback)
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

                var callback = SevenFieldRecord(wrapped, reply)
                try {
                    var options = JSONObject()
                    options.put("rpId", rpId)
                    options.put("userId", userId)
                    // A null list becomes an empty JSON array here.
                    options.put("allAcceptedCredentialIds", JSONArray(allAcceptedCredentialIds))
                    plugin.signalCredentialState(n1.f0(options.toString()), callback)
                } catch (e: JSONException) {
                    callback.onError(e)
                }
            }
            else -> {
                // This branch takes any operation above 9 or below 0 and expects nine arguments,
                // without operation 4's request JSON.
                var wrapped = arrayListOf<Any?>()
                var args = message as ArrayList<*>
                var rpId = args[0] as String?
                var rpName = args[1] as CallState?
                var userId = args[2] as ExternalVideoFrame?
                var userName = args[3] as MenuItemPopup?
                val userDisplayName = args[4] as List<*>?
                var timeoutMillis = args[5] as Long?
                var challenge = args[6] as String?
                val excludedIds = args[7] as List<*>?
                var prfEnabled = args[8] as Boolean?

                var callback = PhaseKind(wrapped, reply)
                var plugin = this@CredentialMessageHandler.plugin as MultiHolder
                val optionsJson: String
                try {
                    optionsJson = MultiHolder.buildCreateOptions(rpId, rpName, userId, userName, userDisplayName, timeoutMillis, challenge, excludedIds).toString()
                } catch (e: JSONException) {
                    callback.onError(e)
                    // A JSON failure is reported through the callback and no creation is started.
                    return
                }
                plugin.startRestoreCredentialCreation(optionsJson, prfEnabled, callback)
            }
        }
    }
}
