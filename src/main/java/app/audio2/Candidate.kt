/*
 * Pairs an audio route device with whether it counts as external.
 */
package app.audio2

internal data class Candidate(
    val device: AudioRouteDevice,
    val external: Boolean,
)
