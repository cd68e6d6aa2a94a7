package app.sdp

/** A session description kept by the WHEP player; nothing reads one yet. */
interface SdpSnapshot
