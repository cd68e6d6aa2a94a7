package app.policy

/** The WHEP player's reconnect policy; the player holds one and reads nothing from it yet. */
class ReconnectPolicy
