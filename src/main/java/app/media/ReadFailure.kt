/*
 * A state that holds the exception from a failed read, together with its version.
 */
package app.media

class ReadFailure(version: Int, val readException: Throwable) : QoeSettings(version)
