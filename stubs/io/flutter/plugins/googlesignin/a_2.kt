// Stand-in for an R8-named class of google_sign_in_android (io.flutter.plugins.googlesignin.a_2), a Flutter plugin that no registry serves:
// the pending Pigeon reply of one host-API call, answered with a wrapped result or error.
package io.flutter.plugins.googlesignin

import io.flutter.plugin.common.BasicMessageChannel

class a_2(@JvmField val b: BasicMessageChannel.Reply<Any?>)
