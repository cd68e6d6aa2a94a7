package fonts

import android.graphics.Typeface

/** Outcome of a font request: the typeface, and result code 0 on success or the failure reason. */
class TypefaceResult(@JvmField val typeface: Typeface?, @JvmField val result: Int)
