package com.google.firebase

import java.lang.reflect.Constructor

/**
 * Supplies the constructor of an optional extension class (kind 4 of passkeys.MultiHolder loads
 * it once). Throws ClassNotFoundException when the extension is not in the app.
 */
fun interface c_2 {
    fun f(): Constructor<*>?
}
