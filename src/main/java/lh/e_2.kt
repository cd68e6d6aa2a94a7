package lh

/** A queued task of kh.e_2; a is the work it runs. */
abstract class e_2 {
    abstract val a: Runnable
}
