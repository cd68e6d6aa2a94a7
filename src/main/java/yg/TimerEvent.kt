package yg

import app.rx.Scheduler

/** A timeout of [delay] seconds, run on [scheduler]. */
class TimerEvent(@JvmField val delay: Long, @JvmField val scheduler: Scheduler)
