package app.gl

import android.opengl.EGLContext

/** An EGL context; [EglDefaults.NO_CONTEXT] when none exists. */
class EglContextHolder(@JvmField val context: EGLContext)
