/*
 * Turns an alarm intent into a system notification for a saved calendar-event reminder.
 * onStartCommand hands the intent to showNotification, then stops for that start id.
 * showNotification reads the JSON array stored in user preferences and loads the entry at the
 * intent's index into a DECalendarEventAlarm. It builds the text and a PendingIntent that opens
 * DEInitialView carrying a PushMessage aimed at DECalendarViewNew. The same index is the
 * PendingIntent request code and the offset of the notification id, so each reminder gets its own
 * notification. Any exception is reported through DEBug and not rethrown.
 */
package com.zalrato.parents.alarms;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.models.PushMessage;
import com.zalrato.common.notificationDisplay.notificationDisplay;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.parents.R;
import com.zalrato.parents.models.DECalendarEventAlarm;
import com.zalrato.parents.models.DELogin;
import com.zalrato.parents.models.DEMenuUpdates;
import com.zalrato.parents.views.DECalendarViewNew;
import com.zalrato.parents.views.DEInitialView;

import org.json.JSONArray;

/**
 * Shows the reminder of a confirmed calendar event. The alarm intent carries the index of the event
 * in the alarm list that DEMenuUpdates saved under CALENDAR_ALARMS_TAG.
 */
public class AlarmService extends Service {

    /**
     * Added to the alarm index to form the notification id; for example, index 3 gives id 1003.
     */
    private static final int NOTIFICATION_ID_BASE = 1000;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            showNotification(this, intent);
        }
        // Passing startId stops the service only if no newer start request has arrived in the
        // meantime.
        stopSelf(startId);
        // If the process is killed, the system does not recreate the service to redeliver this
        // alarm.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void showNotification(Context context, Intent intent) {
        try {
            if (!intent.getBooleanExtra("isAlarm", false)) {
                return;
            }

            int alarmIndex = intent.getIntExtra("alarmIndex", -1);
            String savedAlarms = DEUserPreferences.getString(context, DEMenuUpdates.CALENDAR_ALARMS_TAG);
            // A missing extra defaults to -1, so intents without alarmIndex end here, as do an
            // absent or empty stored list.
            if (alarmIndex < 0 || savedAlarms == null || savedAlarms.isEmpty()) {
                return;
            }

            JSONArray alarms = new JSONArray(savedAlarms);
            // Stops before getJSONObject would throw on an index past the end of the stored array.
            if (alarmIndex >= alarms.length()) {
                return;
            }

            DECalendarEventAlarm alarm = new DECalendarEventAlarm();
            alarm.load(alarms.getJSONObject(alarmIndex));

            String title = context.getString(R.string.feed_alarm_title);
            String messageText = context.getString(R.string.feed_alarm_text,
                    alarm.getStudentName(), alarm.getActivityName(),
                    alarm.getDate().getDateFormatLocale(context), alarm.getTime().toString());

            PushMessage pushMessage = new PushMessage(messageText, DELogin.getSchemaName(context),
                    DECalendarViewNew.class.getName(), 0);
            Intent screenIntent = new Intent();
            screenIntent.setClass(context, DEInitialView.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("pushMessage", pushMessage);
            screenIntent.putExtras(bundle);

            // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same index so the new
            // extras take effect. FLAG_IMMUTABLE keeps the intent from being altered by whoever
            // fires it.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, alarmIndex, screenIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            notificationDisplay.showNotification(context,
                    title, messageText,
                    R.drawable.ic_push,
                    R.drawable.ic_launcher,
                    R.color.system_font_dark,
                    NOTIFICATION_ID_BASE + alarmIndex, pendingIntent, null);
        }
        catch (Exception e) {
            new DEBug("AlarmService", "showNotification", e).doReportBug();
        }
    }
}
