/*
 * Same handling as AlarmReceiver on a plain BroadcastReceiver: the intent goes to
 * AlarmService.showNotification and the result code is set to RESULT_OK.
 */
package com.zalrato.parents.alarms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver2 extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmService.showNotification(context,intent);
        setResultCode(Activity.RESULT_OK);

    }
}
