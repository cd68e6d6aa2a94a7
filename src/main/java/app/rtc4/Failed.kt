/*
 * Holds the text reason of a failure as a data class value.
 */
package app.rtc4

import base.NullSafeEquals

data class Failed(val reason: String) : NullSafeEquals()
