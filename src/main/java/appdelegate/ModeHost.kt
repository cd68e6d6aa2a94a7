package appdelegate

import actionmode.ModeHandle

/** The activity side of an AppCompat delegate, told when an action mode has finished. */
interface ModeHost {
    fun onSupportActionModeFinished(mode: ModeHandle?)
}
