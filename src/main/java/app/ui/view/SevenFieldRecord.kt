package app.ui.view

/** A running operation that DispatcherHolder's predicate lets items through until it finishes. */
interface SevenFieldRecord {
    fun isFinished(): Boolean
}
