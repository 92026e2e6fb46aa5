/*
 * Shows the notification for an alarm broadcast by passing the context and intent to
 * AlarmService.showNotification, then sets the broadcast result code to RESULT_OK.
 */
package com.zalrato.parents.alarms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class AlarmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmService.showNotification(context,intent);
        setResultCode(Activity.RESULT_OK);
    }
}
