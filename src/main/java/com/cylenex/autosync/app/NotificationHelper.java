/*
 * Builds the app's notifications on the "sync" channel, with the sync icon and the app name as
 * title. On Android 8 and later the channel is created the first time it is needed. The monitor's
 * notification is ongoing and uses the application context, and cancel removes a posted
 * notification by its id.
 */
package com.cylenex.autosync.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.cylenex.autosync.R;

import tt.AppGlobals;

/**
 * Notifications of the background sync: the ongoing one of the monitor service (id 200) and the
 * messages of the sync service.
 */
public class NotificationHelper {
    public static final String CHANNEL_ID = "sync";

    public static NotificationCompat.Builder createBuilder(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O. The null check creates the channel once instead of
        // on every call, and low importance posts it without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    ctx.getString(R.string.notification_channel_sync), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_sync)
                .setContentTitle(ctx.getString(R.string.app_name));
    }

    public static Notification createMonitorNotification() {
        Context ctx = AppGlobals.getContext();
        // Uses the application context, so a service can build it without an activity.
        return createBuilder(ctx)
                .setContentText(ctx.getString(R.string.notification_autosync_monitor))
                .setOngoing(true)
                .build();
    }

    /**
     * The id must be the one the notification was posted with.
     */
    public static void cancel(int id) {
        NotificationManager nm = (NotificationManager) AppGlobals.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }
}
