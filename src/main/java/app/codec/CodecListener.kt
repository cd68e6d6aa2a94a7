package app.codec

/** Told about the events of a running codec. */
interface CodecListener
