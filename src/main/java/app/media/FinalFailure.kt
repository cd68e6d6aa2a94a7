/*
 * Terminal state with version Int.MAX_VALUE; ResultCollector returns it without reloading.
 */
package app.media

class FinalFailure(val failure: Throwable) : QoeSettings(Int.MAX_VALUE)
