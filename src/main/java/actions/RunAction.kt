package actions

/** An action run once, e.g. on cancel. */
fun interface RunAction : Runnable
