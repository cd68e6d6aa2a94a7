package app.schedule

/** Holds the scheduler streams are moved onto. */
class SchedulerHolder(@JvmField val scheduler: Any?)
