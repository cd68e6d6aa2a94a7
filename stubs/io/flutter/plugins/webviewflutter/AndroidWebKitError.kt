// Stand-in for webview_flutter_android's AndroidWebKitError (io.flutter.plugins.webviewflutter), a Flutter plugin that no registry serves.
package io.flutter.plugins.webviewflutter

/** An error reported back to the Dart side: a code, a message and optional details. */
class AndroidWebKitError(
  val code: String,
  override val message: String? = null,
  val details: Any? = null,
) : Throwable()
