package app.util.coroutines

/** Role that ChannelHelpers takes; callers use no members of it. */
interface CallFailure
