/*
 * Builds and posts Android notifications on one fixed channel, and can cancel every notification
 * the app has posted. The public entry point sends every request down the channel-based builder.
 * After a notification is built, its small-icon view is hidden in each remote view it carries, and
 * only then is it posted, so the change shows on screen. The built Notification is returned to the
 * caller after posting.
 */
package com.zalrato.common.notificationDisplay;

import android.R;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.zalrato.common.bug.DEBug;

public class notificationDisplay {

    /**
     * Looks up the framework view ID named "right_icon" in the android package. getIdentifier
     * returns 0 when no such ID exists, and then nothing is changed. Each of the three remote
     * views can be null, so each is checked separately. Any exception is reported through DEBug
     * and not rethrown, so callers still post the notification.
     */
    private static void doHideSmallIcon(Context context, Notification notification) {
        if (notification != null) {
            try {
                int smallIconViewId = context.getResources().getIdentifier("right_icon", "id", android.R.class.getPackage().getName());

                if (smallIconViewId != 0) {
                    if (notification.contentView != null) {
                        notification.contentView.setViewVisibility(smallIconViewId, View.INVISIBLE);
                    }

                    if (notification.headsUpContentView != null) {
                        notification.headsUpContentView.setViewVisibility(smallIconViewId, View.INVISIBLE);
                    }

                    if (notification.bigContentView != null) {
                        notification.bigContentView.setViewVisibility(smallIconViewId, View.INVISIBLE);
                    }
                }
            } catch (Exception ex) {
                new DEBug("notificationDisplay", "doHideSmallIcon", ex).doReportBug();
            }
        }
    }
    /**
     * Uses the Notification.Builder constructor that takes a channel ID, together with
     * NotificationChannel, which need API 26. The builder and the channel use the same literal ID,
     * so both must change together. Tapping the notification fires pendingIntent and dismisses it
     * because auto-cancel is set. Dismissing it fires deletePendingIntent.
     */
    private static Notification showNotificationOreo(final Context context, String title, String body, int idSmallIcon, int idLargeIcon, int notificationID, PendingIntent pendingIntent, PendingIntent deletePendingIntent) {

        String channelName = context.getString(com.zalrato.common.R.string.channel_name);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel chan = new NotificationChannel("diario.escola.parents", channelName, importance);


        Notification n  = new Notification.Builder(context, "diario.escola.parents")
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(idSmallIcon)
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), idLargeIcon))
                .setContentIntent(pendingIntent)
                .setDeleteIntent(deletePendingIntent)
                .build();

        doHideSmallIcon(context, n);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel is created before notify because a notification on a channel that does not
        // exist is not shown. Creating a channel that already exists, with the same ID, does not
        // add a second one, so calling this on every post is harmless.
        notificationManager.createNotificationChannel(chan);
        // Posting with a notificationID that is already showing replaces that notification instead
        // of adding another.
        notificationManager.notify(notificationID, n);
        return n;
    }

    /**
     * Removes every notification this app has posted, whatever its ID or channel. It uses the
     * application context, so any Context passed in works.
     */
    public static void cancelNotifications(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancelAll();
    }
    /**
     * Uses the compat builder without a channel ID, applies the color resource, and sets the
     * delete intent only when it is non-null.
     */
    private static Notification showNotificationDefault(Context context, String title, String body, int idSmallIcon, int idLargeIcon, int colorID, int notificationID, PendingIntent pendingIntent, PendingIntent deletePendingIntent) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)

                .setSmallIcon(idSmallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), idLargeIcon))
                .setColor(ContextCompat.getColor(context, colorID))

                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setDefaults(3)
                .setContentIntent(pendingIntent);
        if(deletePendingIntent != null) {
            notificationBuilder.setDeleteIntent(deletePendingIntent);
        }
        Notification notification = notificationBuilder.build();
        doHideSmallIcon(context, notification);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationID, notification);
        return notification;
    }

    /**
     * Forwards the call to the channel-based builder and returns the notification it posted, so
     * the caller can keep a reference to it.
     */
    public static Notification showNotification(Context context, String title, String body, int idSmallIcon, int idLargeIcon, int colorID, int notificationID, PendingIntent pendingIntent, PendingIntent deletePendingIntent) {
        return showNotificationOreo(context, title, body, idSmallIcon, idLargeIcon, notificationID, pendingIntent, deletePendingIntent);
    }
}
