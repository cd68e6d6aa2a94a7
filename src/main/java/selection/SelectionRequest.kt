package selection

/** A selection made on behalf of [owner]; the owner's state is the [SelectionState] it updates. */
class SelectionRequest(@JvmField val owner: Owner) {

    /** Holder of the selection state a request updates. */
    class Owner(@JvmField var state: Any?)
}
