/*
 * Manages the Firebase messaging token. generateToken deletes the current token, requests a new
 * one and saves it in DEUserPreferences; it calls the listener only when the user is registered
 * and the token has changed. checkPlayServicesAvailability first makes sure Google Play services
 * are usable, showing the library's error dialog if not. When no token is stored, it then starts
 * generateToken on a new thread.
 */
package com.zalrato.parents.messaging;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.zalrato.common.preferences.DEUserPreferences;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class DEMessagingUtil {

    public static final void generateToken(final Activity activity, final PustTokenListener listener) {
        try {
            // The getToken request is chained in the delete's completion listener. It runs whether
            // the delete succeeded or failed, since that task's result is not checked.
            FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    FirebaseMessaging.getInstance().getToken()
                            .addOnCompleteListener(new OnCompleteListener<String>() {
                                @Override
                                public void onComplete(@NonNull Task<String> task) {
                                    // On failure the stored token is left as it was and the
                                    // listener is not called.
                                    if (!task.isSuccessful()) {
                                        Log.w("DEMessaging", "getInstanceId failed", task.getException());
                                        return;
                                    }

                                    // Read before the new token overwrites it, so the comparison
                                    // below sees the previous value.
                                    String oldToken = DEUserPreferences.getMessagingToken(activity);
                                    // Get the new messaging token
                                    String token = task.getResult().toString();
                                    DEUserPreferences.setMessagingToken(activity.getApplicationContext(), token);

                                    // An unregistered user gets the token stored but no callback.
                                    // A registered user gets OnNewToken only when the token
                                    // differs from the saved one.
                                    if (!DEUserPreferences.getRegisterCode(activity.getApplicationContext()).isEmpty()) {
                                        if (!token.equals(oldToken)){
                                            if (listener != null) {
                                                listener.OnNewToken();
                                            }
                                        }
                                    }
                                }
                            });
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public static final int checkPlayServicesAvailability(final Activity activity){

        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        // Any result other than SUCCESS shows the dialog on the UI thread and returns that code
        // without touching the token.
        if (resultCode != ConnectionResult.SUCCESS) {
            activity.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                      apiAvailability.getErrorDialog(activity, resultCode, 2000).show();
                  }
              });

            return resultCode;
        }

        String messagingToken = DEUserPreferences.getMessagingToken(activity);
        // Passes a null listener, so this run only stores the token.
        if ((messagingToken == null) || (messagingToken.isEmpty())){
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    generateToken(activity, null);
                }
            });
            thread.start();
        }

        return resultCode;
    }

    /**
     * OnNewToken receives no arguments, so the new token has to be read back from
     * DEUserPreferences.
     */
    public interface PustTokenListener{
        void OnNewToken();
    }

}
