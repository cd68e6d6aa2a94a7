package session

/** Holder a [GroupSession] is given to dispatch through. */
interface DispatchHolder
