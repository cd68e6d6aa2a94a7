// Stand-in for CamerAwesome's AnalysisImageWrapper (com.apparence.camerawesome.cameraX), a Flutter plugin that no registry serves.
package com.apparence.camerawesome.cameraX

/** An analysis frame as the Dart side sends it: its format, pixel bytes and size. */
data class AnalysisImageWrapper(
  val format: String,
  val bytes: ByteArray?,
  val width: Long,
  val height: Long,
)
