package app.rtc3

/** The WHEP session the player holds; nothing sets one yet. */
interface WhepSessionInfo
