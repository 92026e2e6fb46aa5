package com.zalrato.parents.messaging;

import com.google.firebase.messaging.RemoteMessage;

/**
 * Screen that receives push messages while it is DEMessagingService.currentReceiver.
 */
public interface DEPushCallback {

    void onPushNotification(RemoteMessage message);
}
