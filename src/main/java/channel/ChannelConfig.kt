package channel

/** Configuration entry that a DelegatingAdapter's list holds after its channel session. */
interface ChannelConfig
