package app.text

/** A text direction algorithm; [app.support.DataHolder] kind 2 scans for the first strong character when one is given. */
interface DirectionAlgorithm
