/*
 * Lets UI code start, stop and query the background service that tracks the device location, and
 * posts the notification shown on arrival. start first runs the permission and provider checks
 * from DELocationValidate against the given activity. It then hands the service the trip id,
 * default car, default gate and register code as intent extras, so the service can store them and
 * begin tracking. end and isServiceRunning address the same service class, and notifyIsArriving is
 * static so the service-side handler can call it without an instance.
 */
package com.zalrato.parents.location;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.parents.R;
import com.zalrato.parents.models.DELogin;
import com.zalrato.parents.views.DEInitialView;

public class DELocation {

    private final Context mContext;
    /**
     * Used only so validation can show its permission and GPS dialogs from start.
     */
    private final Activity mActivity;

    public DELocation(Context context, Activity activity) {
        mContext = context;
        mActivity = activity;
    }

    public boolean start() throws Exception {
        // Returns false without starting when location permission is missing or both GPS and
        // network providers are off. Validation may have shown a prompt, and 53153 is the request
        // code the permission result comes back with, so the caller has to call start again after
        // the user responds.
        if (!DELocationValidate.validate(mContext, mActivity, 53153))
            return false;

        Intent serviceIntent = new Intent(mContext, DELocationService.class);
        serviceIntent.putExtra("tripId", DELogin.getTripId(mContext));
        // Car and gate travel as the JSON text of their save() output; the service rebuilds them
        // with load() and stores empty objects when parsing fails.
        serviceIntent.putExtra("defaultCar", DELogin.getDefaultCar(mContext).save().toString());
        serviceIntent.putExtra("defaultGate", DELogin.getDefaultGate(mContext).save().toString());
        serviceIntent.putExtra(DEUserPreferences.PREF_REGISTER_CODE, DEUserPreferences.getRegisterCode(mContext));

        // Tracking only begins once the service finds a defaultGate extra it can parse.
        mContext.startService(serviceIntent);

        return true;
    }

    public boolean end() {
        // Stopping the service runs its onDestroy, which removes the location listeners and resets
        // the stored trip id to 0.
        mContext.stopService(new Intent(mContext, DELocationService.class));
        return true;
    }

    public boolean isServiceRunning() throws Exception {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null)
            return false;

        // Scans every running service (Integer.MAX_VALUE as the limit) and matches by class name
        // alone.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(DELocationService.class.getName())) {
                return true;
            }
        }

        return false;
    }

    @SuppressLint("InlinedApi")
    public static void notifyIsArriving(Context context) throws Exception {
        // Built on every call; Android keeps the settings of a channel id that already exists, so
        // changes to lights or vibration here do not reach a channel created earlier.
        NotificationChannel notificationChannel = new NotificationChannel("arriving", context.getString(R.string.menu_arriving_main), NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(ContextCompat.getColor(context, R.color.system_font_dark));
        notificationChannel.enableVibration(true);
        notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.createNotificationChannel(notificationChannel);

        Intent it = new Intent(Intent.ACTION_MAIN);
        it.addCategory(Intent.CATEGORY_LAUNCHER);
        // Explicit launcher intent, so tapping the notification opens the app at DEInitialView.
        it.setComponent(new ComponentName(context.getApplicationContext().getPackageName(), DEInitialView.class.getName()));
        // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent for request code 0 instead of
        // creating a second one.
        PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Title and text reuse the channel name and the arriving message; the notification is
        // posted with id 0, so a later arrival replaces the earlier one instead of stacking.
        Notification notification = new NotificationCompat.Builder(context, "arriving")
                .setContentTitle(context.getString(R.string.menu_arriving_main))
                .setSmallIcon(R.drawable.ic_push)
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setColor(ContextCompat.getColor(context, R.color.system_font_dark))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.msg_arriving_at_school)))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setContentText(context.getString(R.string.msg_arriving_at_school))
                .setContentIntent(contentIntent).build();

        // Hide the small icon drawn over the large icon
        int iconId = context.getResources().getIdentifier("right_icon", "id", android.R.class.getPackage().getName());
        // getIdentifier returns 0 when the platform has no such id, and then the views are left as
        // built; each RemoteViews field may be null depending on what the builder produced.
        if (iconId != 0) {
            if (notification.contentView != null) {
                notification.contentView.setViewVisibility(iconId, View.INVISIBLE);
            }
            if (notification.headsUpContentView != null) {
                notification.headsUpContentView.setViewVisibility(iconId, View.INVISIBLE);
            }
            if (notification.bigContentView != null) {
                notification.bigContentView.setViewVisibility(iconId, View.INVISIBLE);
            }
        }

        ((NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, notification);
    }
}
