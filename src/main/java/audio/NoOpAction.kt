/*
 * A shared do-nothing callback, used as the release action of Chunk.EMPTY.
 */
package audio

object NoOpAction : Function0<Unit> {
    override fun invoke() = Unit
}
