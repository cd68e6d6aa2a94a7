package wg

import app.rx.Source

/** Publishes timer events to its [subject]. */
class TickSource(@JvmField val subject: Source.Observer)
