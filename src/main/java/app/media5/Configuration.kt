package app.media5

/** Configuration of a ContextBoundHandler; the defaults are used. */
class Configuration
