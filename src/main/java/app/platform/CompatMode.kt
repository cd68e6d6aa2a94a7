package app.platform

/** The compatibility mode a provider picks by SDK level: 0 before API 26, 1 from it. */
class CompatMode(val mode: Int)
