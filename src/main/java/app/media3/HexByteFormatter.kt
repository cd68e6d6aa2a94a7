/*
 * Formats one byte as two lowercase hex digits, so -1 gives ff.
 */
package app.media3

object HexByteFormatter : (Byte) -> String {
  override fun invoke(b: Byte): String {
    return "%02x".format(b)
  }
}
