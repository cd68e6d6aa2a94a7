package app.concurrent

import java.util.concurrent.ArrayBlockingQueue

/** [BoundedQueue] on an array of [capacity] slots; offer fails once it is full. */
class ArrayBoundedQueue(capacity: Int) : ArrayBlockingQueue<Any>(capacity), BoundedQueue
