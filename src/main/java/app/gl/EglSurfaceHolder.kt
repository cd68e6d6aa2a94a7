package app.gl

import android.opengl.EGLSurface

/** An EGL surface; [EglDefaults.NO_SURFACE] when none is bound. */
class EglSurfaceHolder(@JvmField val surface: EGLSurface)
