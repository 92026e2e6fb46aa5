/*
 * Feeds push messages straight into DEMessagingService and checks the notification each command
 * posts, the screen its tap opens through DEInitialView, and that a refreshed token reaches the
 * gateway. setUp starts a gateway per test and clears the static currentReceiver, and tearDown
 * stops the gateway.
 */
package com.zalrato.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.messaging.RemoteMessage;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.parents.messaging.DEMessagingService;
import com.zalrato.parents.views.DEArrivingView;
import com.zalrato.parents.views.DECalendarViewNew;
import com.zalrato.parents.views.DEEmbedUI5;
import com.zalrato.parents.views.DEHealthMenuView;
import com.zalrato.parents.views.DEInitialView;
import com.zalrato.parents.views.DEMainMenu;
import com.zalrato.parents.views.DEMarketView;
import com.zalrato.parents.views.DEMedicineDetailView;
import com.zalrato.parents.views.DENotificationContactListView;
import com.zalrato.parents.views.DETimelineView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gateway.GatewayServer;

/**
 * Push messages as the host delivers them to DEMessagingService: the notification of each command
 * and the screens it opens, and a refreshed token registered again.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        gateway = Host.startGateway();
        DEMessagingService.currentReceiver = null;
    }

    @After
    public void tearDown() {
        Host.stopGateway();
    }

    @Test
    public void aNotificationOpensTheMenuAndThenTheScreenOfItsCommand() throws Exception {
        // Pausing the menu after login leaves no resumed screen while the pushes arrive, which is
        // the case where a notification is expected.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(Host.login("maria.souza@example.com", "aurora123"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each row pairs a command with the screen its notification must open. Commands 1, 5 and 7
        // share the timeline, and command 10 has no row.
        Object[][] routes = { { "1", DETimelineView.class }, { "2", DENotificationContactListView.class },
                { "3", DECalendarViewNew.class }, { "4", DEArrivingView.class }, { "5", DETimelineView.class },
                { "6", DEMedicineDetailView.class }, { "7", DETimelineView.class }, { "8", DEHealthMenuView.class },
                { "9", DEEmbedUI5.class }, { "11", DEMarketView.class } };
        for (Object[] route : routes) {
            String command = (String) route[0];
            // Command 11 carries a JSON title for the notification, and every other command
            // carries 12, which only command 2 passes on as idChannel.
            Robolectric.setupService(DEMessagingService.class).onMessageReceived(new RemoteMessage.Builder("escola@fcm.googleapis.com")
                    .addData("command", command).addData("message", "Aviso " + command).addData("schemaName", "colegio_aurora")
                    .addData("parameters", command.equals("11") ? "{\"title\":\"Loja da escola\"}" : "12").build());
            // Every command's notification is read from the same id, 6.
            Notification notification = shadowOf(notifications).getNotification(6);
            assertEquals("Aviso " + command, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(command.equals("11") ? "Loja da escola" : "Nova notificação",
                    notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

            // Starting DEInitialView with the notification's saved intent, as a tap would, must
            // start the command's screen first and DEMainMenu after it. The two
            // getNextStartedActivity calls read them in that order.
            Host.start(DEInitialView.class, shadowOf(notification.contentIntent).getSavedIntent());
            Intent target = shadowOf(app).getNextStartedActivity();
            assertEquals(command, ((Class<?>) route[1]).getName(), target.getComponent().getClassName());
            // -1 is the fallback for a missing extra, so every command other than 2 must still
            // carry idChannel 0.
            assertEquals(command.equals("2") ? 12 : 0, target.getIntExtra("idChannel", -1));
            // Only command 9 names an initial view, studentTasks, and every other command leaves
            // the extra absent.
            assertEquals(command.equals("9") ? "studentTasks" : null, target.getStringExtra("initialView"));
            assertEquals(DEMainMenu.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aRefreshedTokenIsRegisteredAgainThroughTheLogin() throws Exception {
        Activity menu = Host.login("maria.souza@example.com", "aurora123");
        // An old token is stored first so the refresh has a previous token to replace.
        DEUserPreferences.setMessagingToken(app, "token-antigo-1");
        Robolectric.setupService(DEMessagingService.class).onNewToken("token-renovado-1");
        // The new token must be registered in the gateway's pushDevices for responsible 1, become
        // the current token, and leave the saved old token empty, all without closing the menu or
        // starting another screen.
        Host.waitUntil(() -> gateway.state().find("responsibles", "idResponsible", 1).path("pushDevices").toString()
                .contains("\"token-renovado-1\""));
        assertEquals("token-renovado-1", DEUserPreferences.getMessagingToken(app));
        Host.waitUntil(() -> DEUserPreferences.getOldMessagingToken(app).isEmpty());
        assertFalse(menu.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
