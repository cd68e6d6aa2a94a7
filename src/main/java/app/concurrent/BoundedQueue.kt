package app.concurrent

import java.util.Queue

/** A queue that holds at most a fixed number of elements. */
interface BoundedQueue : Queue<Any>
