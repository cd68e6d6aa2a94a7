package app.gl

import android.opengl.EGLDisplay

/** The EGL display a GL holder works on; [EglDefaults.NO_DISPLAY] when none is open. */
class EglCore(@JvmField val display: EGLDisplay)
