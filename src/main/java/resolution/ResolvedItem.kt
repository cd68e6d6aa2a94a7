package resolution

/** A value delivered to a PendingHolder when its request resolves. */
interface ResolvedItem
