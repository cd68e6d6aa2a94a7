package camera.selection

import camera.quality.CountdownConfig

/**
 * Orders camera qualities; kind picks the order. Kind 2 puts the largest frame first, so a stored
 * resolution index 0 means the best quality a camera offers.
 */
class QualityOrderComparator(val kind: Int) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = when (kind) {
        2 -> (b as CountdownConfig).pixelCount.compareTo((a as CountdownConfig).pixelCount)
        else -> throw IllegalArgumentException("QualityOrderComparator kind $kind")
    }
}
