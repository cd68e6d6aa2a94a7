/*
 * Uses one float for two unrelated callbacks: it scales a top margin placed below the status bar,
 * and it is sent as the volume to media3 player listeners.
 */
package app.call.webrtc

import android.view.View
import android.widget.FrameLayout
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.Player
import androidx.media3.common.util.ListenerSet

class TopInsetListener(
    val value: Float
) : ListenerSet.Event<Player.Listener>, OnApplyWindowInsetsListener {

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
        val params = view.layoutParams as FrameLayout.LayoutParams
        // For example, a status bar top of 63 and a value of 2.75 give 63 + 33 = 96.
        val offset = top + (value * 12.0f).toInt()
        // The params are reassigned only when the margin changes, which avoids requesting a layout
        // on every insets dispatch.
        if (params.topMargin != offset) {
            params.topMargin = offset
            view.layoutParams = params
        }
        return insets
    }

    override fun invoke(o: Player.Listener) {
        o.onVolumeChanged(value)
    }
}
