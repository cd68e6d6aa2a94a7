package app.buffer

import java.nio.ByteBuffer
import kotlinx.io.Buffer
import kotlinx.io.InternalIoApi
import kotlinx.io.Source
import kotlinx.io.UnsafeIoApi
import kotlinx.io.unsafe.UnsafeBufferOperations

@OptIn(InternalIoApi::class)
public fun Source.getBufferSize(): Long = buffer.size

// Hands the readable bytes of the head segment to block, then skips what it consumed.
@OptIn(UnsafeIoApi::class)
public fun Buffer.readDirect(block: (ByteBuffer) -> Unit) {
    require(!exhausted()) { "Buffer is empty" }
    UnsafeBufferOperations.readFromHead(this) { data, position, limit ->
        // The wrapped buffer starts at position, so its final position minus position is the count
        // consumed, e.g. position 10 and 5 bytes read gives 15 - 10 = 5.
        val bb = ByteBuffer.wrap(data, position, limit - position)
        block(bb)
        val read = bb.position() - position
        if (read != 0) {
            check(read >= 0) { "Returned negative read bytes count" }
            check(read <= limit - position) { "Returned too many bytes" }
        }
        // readFromHead skips the returned count.
        read
    }
}

// The third argument of write is an end index, not a byte count.
public fun Buffer.writeBytes(buffer: ByteArray, offset: Int, length: Int) {
    // For example, offset 4 and length 10 pass end index 14.
    write(buffer, offset, length + offset)
}

public fun Buffer.writeAll(packet: Source) {
    // Repeats until the call returns -1, with a limit of 0x2000 (8192) each pass.
    do {
    } while (packet.readAtMostTo(this, DEFAULT_FRAGMENT_SIZE.toLong()) != -1L)
}

private const val DEFAULT_FRAGMENT_SIZE = 0x2000
public val EMPTY_BUFFER: Buffer = Buffer()
