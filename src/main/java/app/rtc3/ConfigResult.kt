package app.rtc3

/** The outcome of one SDK config fetch: a FetchResponse or a FetchFailure. */
interface ConfigResult
