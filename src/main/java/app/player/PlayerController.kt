package app.player

/** The player a packet is sent for (see NetSupport.sendPacket). */
interface PlayerController
