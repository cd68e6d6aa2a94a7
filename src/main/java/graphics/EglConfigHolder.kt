/*
 * Wraps an android.opengl.EGLConfig so that holders compare equal, hash alike and print based only
 * on the wrapped native config.
 */
package graphics

import android.opengl.EGLConfig

class EglConfigHolder(
    val nativeConfig: EGLConfig
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EglConfigHolder) return false
        if (nativeConfig != other.nativeConfig) return false
        return true
    }

    override fun hashCode(): Int {
        return nativeConfig.hashCode()
    }

    override fun toString(): String {
        return "EglConfig(native=$nativeConfig)"
    }
}
