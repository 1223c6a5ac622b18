/*
 * Wraps one platform Notification and the NotificationManager that posts it, and records whether
 * this wrapper last posted or cancelled it. A Builder starts with the small icon, adds the
 * progress, ongoing flag, title and text the caller asks for, then build makes the wrapper. show
 * and cancel both act on the single shared id, so any wrapper can replace or remove what another
 * posted.
 */
package com.solrafen.snappii.broadcastreceiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.snappii_corp.oil_and_gas_risk_assessment_summary.R;

/**
 * The sync's notification. Every one is posted under the same id, so a later one replaces the
 * one shown.
 */
public class SnappiiNotification {
    private static final int NOTIFICATION_ID = 249;

    private final NotificationManager notificationManager;
    private final Notification notification;
    /**
     * Tracks only this object's own show and cancel calls, so another wrapper posting or
     * cancelling under the same id does not change it.
     */
    private boolean shown;

    private SnappiiNotification(Context context, Notification notification) {
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.notification = notification;
    }

    public void show() {
        notificationManager.notify(NOTIFICATION_ID, notification);
        shown = true;
    }

    public void cancel() {
        notificationManager.cancel(NOTIFICATION_ID);
        shown = false;
    }

    public boolean isShown() {
        return shown;
    }

    public static class Builder {
        private final Context context;
        private final Notification.Builder builder;

        public Builder(Context context) {
            this.context = context;
            this.builder = new Notification.Builder(context).setSmallIcon(R.drawable.notification_icon);
        }

        public Builder indeterminateProgress() {
            // A max and progress of zero with indeterminate true gives a moving bar with no fixed
            // length.
            builder.setProgress(0, 0, true);
            return this;
        }

        public Builder ongoing(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Builder setMessage(String message) {
            builder.setContentText(message);
            return this;
        }

        public Builder setTitle(String title) {
            builder.setContentTitle(title);
            return this;
        }

        public SnappiiNotification build() {
            return new SnappiiNotification(context, builder.build());
        }
    }
}
