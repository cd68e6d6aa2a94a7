package logging

/** A named logger; the weak logger cache (cache.weak) keys and compares loggers by [name]. */
class Logger2(val name: String)
