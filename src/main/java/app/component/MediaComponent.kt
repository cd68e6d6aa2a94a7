package app.component

/** Marks a shared object that serves the media side (codecs, tracks, subtitles, audio). */
interface MediaComponent
