package app.extract

/** Maps times to positions in an extracted stream. */
interface SeekIndex
