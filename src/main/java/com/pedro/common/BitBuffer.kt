package com.pedro.common

class BitBuffer(private val buffer: ByteArray) {

  /**
   * Reads bits most significant first; offset 13, count 4 takes bits 5–7 of byte 1, then bit 0 of
   * byte 2.
   */
  fun getBits(offset: Int, count: Int): Int {
    val byteOffset = offset / 8
    val bitOffset = offset % 8

    var result = 0
    for (i in 0 until count) {
      val bitIndex = (bitOffset + i) % 8
      // Moves to the next byte each time the bit position crosses a byte boundary
      val byteIndex = (bitOffset + i) / 8
      val bit = (buffer[byteOffset + byteIndex].toInt() shr (7 - bitIndex)) and 0x01

      result = result shl 1
      result = result or bit
    }
    return result
  }
}
