package app.state

/** An operation waiting to run, held by [app.support.DataHolder] kind 5. */
interface PendingOperation
