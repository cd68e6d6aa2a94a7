package app.rtc4

/**
 * Role of this side in a call: the caller or callee of a P2P call, or a member of a group room.
 */
enum class CallType {
    P2P_CALLER,
    P2P_CALLEE,
    GROUP,
}
