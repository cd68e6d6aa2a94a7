package kj

import javax.crypto.Cipher

/** TLS record cipher; DispatchLambda kind 12 writes the IV of its cipher c. */
abstract class a_2 {
    abstract val c: Cipher
}
