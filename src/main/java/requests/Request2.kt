package requests

/**
 * A request queued for the dispatcher thread; log lines name it by its class. Requests order
 * themselves in the queue: the one that compares lower runs first.
 */
interface Request2 : Comparable<Request2>
