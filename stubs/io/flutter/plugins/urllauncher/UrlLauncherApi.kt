// Stand-in for url_launcher_android's Pigeon host API UrlLauncherApi (io.flutter.plugins.urllauncher),
// a Flutter plugin that no registry serves: its methods by name, and the Companion members under
// their R8 names that UrlLauncherMessageHandler calls, one a method, each answering its call.
package io.flutter.plugins.urllauncher

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugins.PigeonStandIns

interface UrlLauncherApi {
    /** Runs [method] with its arguments; the answer, or a throw for an error. */
    fun call(method: String, args: List<Any?>): Any?

    companion object {
        val METHODS = listOf("canLaunchUrl", "launchUrl", "openUrlInApp", "supportsCustomTabs", "closeWebView")

        fun setUp(messenger: BinaryMessenger, api: UrlLauncherApi?) =
            PigeonStandIns.setUp(messenger, "url_launcher_android.UrlLauncherApi", METHODS, "",
                api?.let { { index: Int -> UrlLauncherMessageHandler(it, index) } })

        fun d(api: UrlLauncherApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = run(api, 0, message, reply)

        fun b(api: UrlLauncherApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = run(api, 1, message, reply)

        fun e(api: UrlLauncherApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = run(api, 2, message, reply)

        fun a(api: UrlLauncherApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = run(api, 3, message, reply)

        fun f(api: UrlLauncherApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = run(api, 4, message, reply)

        private fun run(api: UrlLauncherApi, index: Int, message: Any?, reply: BasicMessageChannel.Reply<Any?>) =
            PigeonStandIns.answer(reply) { api.call(METHODS[index], PigeonStandIns.args(message)) }
    }
}
