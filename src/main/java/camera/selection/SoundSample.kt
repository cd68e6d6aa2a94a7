package camera.selection

/**
 * One sound of a [SoundPlayer]: the file it is loaded from, its SoundPool id once loading started,
 * and its state: 0 not loaded, 1 loading, 2 loading with a play requested, 3 loaded. Guarded by
 * its own monitor.
 */
class SoundSample(@JvmField val name: Int, @JvmField val source: String) {
    @JvmField
    var soundId: Int = 0

    @JvmField
    var state: Int = 0
}
