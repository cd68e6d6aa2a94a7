// Stand-in for shared_preferences_android's Pigeon host API SharedPreferencesApi
// (io.flutter.plugins.sharedpreferences), a Flutter plugin that no registry serves: its methods by
// name, and the Companion members under their R8 names that SharedPreferencesMessageHandler
// calls, one a method, each answering its call.
package io.flutter.plugins.sharedpreferences

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugins.PigeonStandIns

interface SharedPreferencesApi {
    /** Runs [method] with its arguments; the answer, or a throw for an error. */
    fun call(method: String, args: List<Any?>): Any?

    companion object {
        val METHODS = listOf("remove", "setBool", "setString", "setInt", "setDouble", "setEncodedStringList",
            "setDeprecatedStringList", "clear", "getAll")

        fun setUp(messenger: BinaryMessenger, api: SharedPreferencesApi?) =
            PigeonStandIns.setUp(messenger, "shared_preferences_android.SharedPreferencesApi", METHODS, "",
                api?.let { { index: Int -> SharedPreferencesMessageHandler(it, index) } })

        fun f(api: SharedPreferencesApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = run(api, 0, message, reply)

        fun a(api: SharedPreferencesApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = run(api, 1, message, reply)

        fun j(api: SharedPreferencesApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = run(api, 2, message, reply)

        fun c(api: SharedPreferencesApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = run(api, 3, message, reply)

        fun d(api: SharedPreferencesApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = run(api, 4, message, reply)

        fun h(api: SharedPreferencesApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = run(api, 5, message, reply)

        fun g(api: SharedPreferencesApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = run(api, 6, message, reply)

        fun b(api: SharedPreferencesApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = run(api, 7, message, reply)

        fun i(api: SharedPreferencesApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = run(api, 8, message, reply)

        private fun run(api: SharedPreferencesApi, index: Int, message: Any?, reply: BasicMessageChannel.Reply<Any?>) =
            PigeonStandIns.answer(reply) { api.call(METHODS[index], PigeonStandIns.args(message)) }
    }
}
