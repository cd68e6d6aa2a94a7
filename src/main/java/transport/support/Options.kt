package transport.support

/** Options of a ContextBoundHandler; the defaults are used. */
class Options
