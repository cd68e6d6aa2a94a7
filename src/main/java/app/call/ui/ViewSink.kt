package app.call.ui

import android.view.TextureView

/**
 * Binds remote users' video of the active RTC backend (Agora or UU) to views.
 */
interface ViewSink {
    fun setRemoteView(aUserId: Long, aView: TextureView)

    fun removeRemoteView(aUserId: Long)
}
