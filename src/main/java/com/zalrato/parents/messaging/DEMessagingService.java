/*
 * Turns Firebase Cloud Messaging data messages into user-visible alerts and keeps the messaging
 * token in DEUserPreferences. When a DEPushCallback is held in the static currentReceiver, the
 * message is handled on that activity's UI thread with a toast and the callback. Otherwise a
 * system notification is built whose tap opens DEInitialView, carrying a PushMessage with the
 * target screen's class name. Both paths drop the message when the user has no register code or
 * the data map is empty, and both report any exception through DEBug instead of rethrowing it.
 */
package com.zalrato.parents.messaging;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.logger.DELogger;
import com.zalrato.common.models.PushMessage;
import com.zalrato.common.notificationDisplay.notificationDisplay;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.parents.R;
import com.zalrato.parents.controlers.DELoginValidate;
import com.zalrato.parents.views.DEArrivingView;
import com.zalrato.parents.views.DECalendarViewNew;
import com.zalrato.parents.views.DEEmbedUI5;
import com.zalrato.parents.views.DEHealthMenuView;
import com.zalrato.parents.views.DEInitialView;
import com.zalrato.parents.views.DEMarketView;
import com.zalrato.parents.views.DEMedicineDetailView;
import com.zalrato.parents.views.DENotificationContactListView;
import com.zalrato.parents.views.DETimelineView;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class DEMessagingService extends FirebaseMessagingService{

    /**
     * Shared by every instance and thread. Whatever is stored here must also be an Activity,
     * because onMessageReceived and onNewToken cast it without checking.
     */
    public static DEPushCallback currentReceiver;
    /**
     * These values are compared with the numeric "command" entry of the message data.
     * getScreenNotification also maps 8 and 9, which have no constant here.
     */
    public static int COMMAND_DIARY = 1;
    public static int COMMAND_NOTIFICATION = 2;
    public static int COMMAND_CALENDAR = 3;
    public static int COMMAND_ARRIVING = 4;
    public static int COMMAND_MURAL = 5;
    public static int COMMAND_MEDICINE = 6;
    public static int COMMAND_SURVEY = 7;
    public static int COMMAND_MARKETPLACE = 11;

    public DEMessagingService() {
    }

    @Override
    public void onMessageReceived(final RemoteMessage message) {

        // Reading the static field once keeps the null check and the cast on the same object, even
        // if the field changes meanwhile.
        DEPushCallback receiver = currentReceiver;
        if (receiver != null){
            Activity act = (Activity) receiver;
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the field may be cleared between posting the runnable
                    // and running it on the UI thread; if so, the message is dropped without any
                    // notification.
                    if (currentReceiver != null) {
                        doNotifyForeground(message);
                        currentReceiver.onPushNotification(message);
                    }
                }
            });
            // Because of this return, a message that arrives while a receiver is set never
            // produces a system notification.
            return;
        }

        doNotify(message);
    }

    private void doNotifyForeground(RemoteMessage message){

        try {
            if (DEUserPreferences.getRegisterCode(this).isEmpty() ||
                message.getData().isEmpty()) {
                return;
            }

            String messageText = message.getData().get("message");
            // A missing or non-numeric "command" makes parseInt throw NumberFormatException, so no
            // toast is shown and the error goes to DEBug. This happens before the text is even
            // checked.
            int command = Integer.parseInt(message.getData().get("command"));

            if ((messageText == null || messageText.isEmpty())) {
                return;
            }

            // For marketplace messages the toast shows the "title" from the JSON in "parameters"
            // instead of "message". A missing title throws JSONException and no toast appears. The
            // "message" text must still be non-empty to reach this point.
            if (command == DEMessagingService.COMMAND_MARKETPLACE) {
                String parameters = message.getData().get("parameters");
                if (parameters != null) {
                    JSONObject jsonObject = new JSONObject(parameters);
                    messageText = jsonObject.getString("title");
                }
            }

            Toast.makeText(this, messageText, Toast.LENGTH_LONG).show();
        }
        catch(Exception e){
            new DEBug(getClass().getSimpleName(), "doNotifyForeground", e).doReportBug();
        }
    }

    private void doNotify(RemoteMessage message){
        try {
            if (DEUserPreferences.getRegisterCode(this).isEmpty() ||
                    (message.getData().size() <= 0)) {
                return;
            }

            String messageText = message.getData().get("message");
            String schemaName  = message.getData().get("schemaName");
            int command = Integer.parseInt(message.getData().get("command"));
            // Stays 0 for every command except COMMAND_NOTIFICATION. For example, command "2" with
            // parameters "15" puts 15 in the PushMessage, while a non-numeric value aborts the
            // whole notification.
            int parameters = 0;

            if (command == DEMessagingService.COMMAND_NOTIFICATION){
                parameters = Integer.parseInt(message.getData().get("parameters"));
            }

            if ((messageText == null || messageText.isEmpty())) {
                return;
            }

            // Stays null unless a marketplace title is found; in that case the default resource
            // string is used below.
            String title = null;
            if (command == DEMessagingService.COMMAND_MARKETPLACE){
                String parametersJSON = message.getData().get("parameters");
                if (parametersJSON != null) {
                    JSONObject jsonObject = new JSONObject(parametersJSON);
                    title = jsonObject.getString("title");
                }
            }

            // Commands without a case in getScreenNotification open DEInitialView.
            String activity = getScreenNotification(command);

            PushMessage pushMessage = new PushMessage(messageText, schemaName, activity, parameters);
            Intent intent = new Intent();
            intent.setClass(this, DEInitialView.class);

            Bundle bundle = new Bundle();
            bundle.putSerializable("pushMessage", pushMessage);
            intent.putExtras(bundle);

            // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for the
            // same DEInitialView intent, so the extras always come from the latest message.
            // FLAG_IMMUTABLE stops those extras from being changed when the intent is sent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (title == null){
                title = getResources().getString(R.string.new_push_notification);
            }
            notificationDisplay.showNotification(this,
                    title, messageText,
                    R.drawable.ic_push,
                    R.drawable.ic_launcher,
                    R.color.system_font_dark,
                    6, pendingIntent, null);

        }
        catch(Exception e){
            new DEBug(getClass().getSimpleName(), "doNotify", e).doReportBug();
        }
    }

    @Override
    public void onNewToken(String token) {
        // The token is stored first, so it is saved even when the user is not registered yet.
        DEUserPreferences.setMessagingToken(getApplication().getApplicationContext(), token);
        DELogger.info(getClass().getSimpleName(), "onTokenRefresh", "Refreshed token: " + token);
        // The register check and login validation run on a new thread rather than in the service
        // callback. Validation happens only when the user is registered and a receiver activity is
        // currently set; otherwise the token is just stored.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (!DEUserPreferences.getRegisterCode(getApplicationContext()).isEmpty()) {
                    DEPushCallback receiver = currentReceiver;
                    if (receiver != null)
                        new DELoginValidate((Activity)receiver).doExecute();
                }
            }
        });
        thread.start();
    }

    /**
     * Maps a command to the class name of the screen opened from the notification. Commands 1, 5
     * and 7 all open DETimelineView. 8 and 9 have no named constant, 11 opens the market, and any
     * other value falls back to DEInitialView.
     */
    private String getScreenNotification(int command){

        switch (command){
            case 1:
                return DETimelineView.class.getName();
            case 2:
                return DENotificationContactListView.class.getName();
            case 3:
                return DECalendarViewNew.class.getName();
            case 4:
                return DEArrivingView.class.getName();
            case 5:
                return DETimelineView.class.getName();
            case 6:
                return DEMedicineDetailView.class.getName();
            case 7:
                return DETimelineView.class.getName();
            case 8:
                return DEHealthMenuView.class.getName();
            case 9:
                return DEEmbedUI5.class.getName();
            case 11:
                return DEMarketView.class.getName();
        }

        return DEInitialView.class.getName();
    }
}
