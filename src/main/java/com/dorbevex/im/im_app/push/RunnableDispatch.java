/*
 * Runnable that picks its action from kind. Kind 0 hands the notification manager to
 * NotificationDispatcher.dispatch. Any other kind cancels the notification that has the fixed tag
 * and id.
 */
package com.dorbevex.im.im_app.push;

import androidx.core.app.NotificationManagerCompat;

import app.notification.NotificationPlugin;

import io.flutter.plugin.common.MethodChannel;

public final class RunnableDispatch implements Runnable {
    public final int kind;
    public final NotificationManagerCompat manager;

    public RunnableDispatch(NotificationManagerCompat notificationManagerCompat, int kind) {
        this.kind = kind;
        this.manager = notificationManagerCompat;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                NotificationDispatcher.dispatch(this.manager);
                return;
            default:
                MethodChannel methodChannel = NotificationPlugin.Companion.getActiveChannel();
                // A cancel only matches a notification posted with both this tag and this id; one
                // posted with the same id but no tag is left alone.
                manager.cancel("__sdk_badge_refresh__", 12246240);
                return;
        }
    }
}
