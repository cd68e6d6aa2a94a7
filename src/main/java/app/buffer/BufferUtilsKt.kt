package app.buffer

import java.nio.ByteBuffer
import mm.a_2
import mm.h_2

public fun h_2.getBufferSize(): Long = buffer.c

// Hands the readable bytes of the head segment to block, then skips what it consumed.
public fun a_2.readDirect(block: (ByteBuffer) -> Unit) {
    require(!w()) { "Buffer is empty" }
    val head = a!!
    var position = head.b
    // The wrapped buffer starts at position, so its final position minus position is the count
    // consumed, e.g. position 10 and 5 bytes read gives 15 - 10 = 5.
    val bb = ByteBuffer.wrap(head.a, position, head.c - position)
    block(bb)
    val read = bb.position() - position
    if (read != 0) {
        check(read >= 0) { "Returned negative read bytes count" }
        check(read <= head.b()) { "Returned too many bytes" }
        skip(read.toLong())
    }
}

// The third argument of write is an end index, not a byte count.
public fun a_2.writeBytes(buffer: ByteArray, offset: Int, length: Int) {
    // For example, offset 4 and length 10 pass end index 14.
    write(buffer, offset, length + offset)
}

public fun a_2.writeAll(packet: h_2) {
    // Repeats until the call returns -1, with a limit of 0x2000 (8192) each pass.
    do {
    } while (packet.s(this, DEFAULT_FRAGMENT_SIZE.toLong()) != -1L)
}

private const val DEFAULT_FRAGMENT_SIZE = 0x2000
public val EMPTY_BUFFER: a_2 = a_2()
