package mediacommon

import androidx.media3.common.Player

/** A media3 player, as the analytics code receives it. */
typealias PlayerInstance = Player
