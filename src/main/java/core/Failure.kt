package core

/** The value of a failed [FailureResult]: the exception the call ended with. */
class Failure(@JvmField val exception: Throwable)
