// Stand-in for the request handler of a Flutter sign-in plugin that no registry serves (package iq of the
// minified build): it answers the pending Dart reply of a finished sign-in request.
package signin

import io.flutter.plugins.googlesignin.a_2

class LongPairCRecord {
  /**
   * Answers [reply] for the request [requestId]. The stand-in's result carries no account, so Dart
   * gets a null value.
   */
  fun handleResult(result: SignInResult, requestId: Long, reply: a_2) {
    reply(Result.success(null))
  }
}
