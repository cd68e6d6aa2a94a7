/*
 * Holds two untyped observer lists, one for texture observers and one for CPU observers.
 */
package app.rtc4

data class RenderVideoObserverPipeline(
    val textureObservers: List<Any>,
    val cpuObservers: List<Any>,
)
