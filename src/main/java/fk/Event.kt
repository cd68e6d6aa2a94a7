package fk

/** One event handed off through a ScheduledCompletable, with its payload. */
class Event(@JvmField val payload: Any?)
