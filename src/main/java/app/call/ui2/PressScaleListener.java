/*
 * Shrinks a touched view to 92% over 90 ms on press. On release or cancel it eases the view back
 * to full size over 130 ms. Returning false leaves the event to the view's own click handling.
 */
package app.call.ui2;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.example.rtc_sdk.telecom.IncomingCallActivity;

public final class PressScaleListener implements View.OnTouchListener {
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        int i = IncomingCallActivity.UNSET;
        int action = event.getActionMasked();
        if (action != 0) {
            if (action == 1 || action == 3) {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(130L).setInterpolator(new DecelerateInterpolator()).start();
            }
        } else {
            v.animate().scaleX(0.92f).scaleY(0.92f).setDuration(90L).start();
        }
        return false;
    }
}
