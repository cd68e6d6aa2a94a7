package rtc

import org.webrtc.audio.SellyAudioDeviceModule

/** Audio settings applied to a call's audio device module. */
object AudioDeviceSupport {
    /**
     * Uses (or stops using) the device's echo canceller and noise suppressor. Without a module
     * nothing happens: the core applies its preferHardware flag when it builds one.
     */
    @JvmStatic
    fun setHardwareProcessing(enabled: Boolean, module: SellyAudioDeviceModule?) {
        module?.setHardwareProcessing(enabled)
    }
}
