package app.channel2

/**
 * Host object of the presentation channel handlers; CallChannelHandler casts it to the call screen
 * host it was registered with.
 */
interface HostHolder
