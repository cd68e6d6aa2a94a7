package app.gl

import android.opengl.EGL14

/** The "none" values of EGL wrapped once, so released holders can compare against them. */
object EglDefaults {
    @JvmField val NO_DISPLAY = EglCore(EGL14.EGL_NO_DISPLAY)
    @JvmField val NO_CONTEXT = EglContextHolder(EGL14.EGL_NO_CONTEXT)
    @JvmField val NO_SURFACE = EglSurfaceHolder(EGL14.EGL_NO_SURFACE)
}
