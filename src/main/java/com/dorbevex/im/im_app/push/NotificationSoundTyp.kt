/*
 * Maps chat type 1 or 2 to a sound kind with its numeric value; any other code gives null.
 */
package com.dorbevex.im.im_app.push

/**
 * 提示音类型
 */
enum class NotificationSoundTyp(val value: Int) {
    NOTIFICATION(6),  // chatTyp == 1
    GROUP_NOTIFICATION(9); // chatTyp == 2

    companion object {
        fun fromChatTyp(chatTyp: Int): NotificationSoundTyp? = when (chatTyp) {
            1 -> NOTIFICATION
            2 -> GROUP_NOTIFICATION
            else -> null
        }
    }
}
