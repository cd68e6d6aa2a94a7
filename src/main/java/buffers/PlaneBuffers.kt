package buffers

import java.nio.ByteBuffer

/**
 * A read-only view of one frame plane. It shares the plane's memory and keeps its position and
 * limit, so consumers can read the plane but not change it.
 */
fun wrapPlane(plane: ByteBuffer): ByteBuffer = plane.asReadOnlyBuffer()
