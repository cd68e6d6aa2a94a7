// Stand-in for google_sign_in_android's Pigeon host API GoogleSignInApi (io.flutter.plugins.googlesignin),
// a Flutter plugin that no registry serves: its methods by name, and the Companion members under
// their R8 names that GoogleSignInMessageHandler and GoogleSignInReplyFunction call.
package io.flutter.plugins.googlesignin

import al.k_2
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugins.PigeonStandIns

interface GoogleSignInApi {
    /** Runs getGoogleServicesJsonServerClientId; the answer, or a throw for an error. */
    fun call(method: String, args: List<Any?>): Any?

    /** Starts one of the other methods; [callback] gets its result. */
    fun call(method: String, args: List<Any?>, callback: (Any?) -> Any?)

    companion object {
        val METHODS = listOf("getGoogleServicesJsonServerClientId", "getCredential", "clearCredentialState",
            "clearAuthorizationToken", "authorize", "revokeAccess")

        fun setUp(messenger: BinaryMessenger, api: GoogleSignInApi?) =
            PigeonStandIns.setUp(messenger, "google_sign_in_android.GoogleSignInApi", METHODS, "",
                api?.let { { index: Int -> GoogleSignInMessageHandler(it, index) } })

        fun f(api: GoogleSignInApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) =
            PigeonStandIns.answer(reply) { api.call(METHODS[0], PigeonStandIns.args(message)) }

        fun e(api: GoogleSignInApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = start(api, 1, message, reply)

        fun b(api: GoogleSignInApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = start(api, 2, message, reply)

        fun h(api: GoogleSignInApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = start(api, 3, message, reply)

        fun g(api: GoogleSignInApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = start(api, 4, message, reply)

        fun i(api: GoogleSignInApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = start(api, 5, message, reply)

        /** Method [index] answers through the reply function of index - 1. */
        private fun start(api: GoogleSignInApi, index: Int, message: Any?, reply: BasicMessageChannel.Reply<Any?>) =
            api.call(METHODS[index], PigeonStandIns.args(message), GoogleSignInReplyFunction(reply, index - 1))

        fun l(reply: BasicMessageChannel.Reply<Any?>, result: k_2) = PigeonStandIns.answer(reply, result)

        fun j(reply: BasicMessageChannel.Reply<Any?>, result: k_2) = PigeonStandIns.answer(reply, result)

        fun k(reply: BasicMessageChannel.Reply<Any?>, result: k_2) = PigeonStandIns.answer(reply, result)

        fun d(reply: BasicMessageChannel.Reply<Any?>, result: k_2) = PigeonStandIns.answer(reply, result)

        fun a(reply: BasicMessageChannel.Reply<Any?>, result: k_2) = PigeonStandIns.answer(reply, result)
    }
}
