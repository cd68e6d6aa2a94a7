package app.loading

import java.io.IOException

/** Throws the error that stopped a load, if there is one. */
interface ErrorThrower {
    @Throws(IOException::class)
    fun throwIfFailed()
}
