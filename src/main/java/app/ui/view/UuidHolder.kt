package app.ui.view

/** An item tagged with a UUID; DispatcherHolder's type 5 predicate matches items by [id]. */
interface UuidHolder {
    val id: Any?
}
