/*
 * Tests the parents app's main menu and the screens it leads to, against gateway sample data
 * reloaded for each test. Most tests first shape the gateway state, such as flags, counts,
 * profiles or calendar events, then log in through Host and wait until the menu's first update is
 * saved in the MENU_UPDATES preference. Assertions then check view visibility, texts, the intents
 * the app started, dialogs, scheduled alarms and notifications. Several tests read the gateway
 * state afterwards to confirm what the app sent, and some reopen a screen or the menu to see what
 * it keeps from the saved data.
 */
package com.zalrato.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalrato.common.models.DEPicker;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.parents.controlers.DESchoolImageHelper;
import com.zalrato.parents.database.DEDatabaseParents;
import com.zalrato.parents.models.DELogin;
import com.zalrato.parents.views.DEArrivingView;
import com.zalrato.parents.views.DECalendarViewNew;
import com.zalrato.parents.views.DECamerasView;
import com.zalrato.parents.views.DECarListView;
import com.zalrato.parents.views.DEDocumentsView;
import com.zalrato.parents.views.DEEmbedUI5;
import com.zalrato.parents.views.DEEnrollmentDisplayView;
import com.zalrato.parents.views.DEHealthMenuView;
import com.zalrato.parents.views.DEInitialView;
import com.zalrato.parents.views.DEMainMenu;
import com.zalrato.parents.views.DEMarketView;
import com.zalrato.parents.views.DEMedicineListView;
import com.zalrato.parents.views.DENotificationContactListView;
import com.zalrato.parents.views.DEPreferenceView;
import com.zalrato.parents.views.DEResponsibleView;
import com.zalrato.parents.views.DEStudentView;
import com.zalrato.parents.views.DETimelineView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import gateway.GatewayState;

@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

    /**
     * The state of the gateway started for this test; tests edit it directly before logging in to
     * choose which menu the gateway returns.
     */
    private GatewayState state;
    private Application app;

    /**
     * Host.startGateway also stops a previous gateway, so each test starts from freshly loaded
     * sample data.
     */
    @Before
    public void gateway() throws Exception {
        state = Host.startGateway().state();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Host.stopGateway does nothing when the gateway is already stopped, as it is in the
     * saved-menu test.
     */
    @After
    public void stop() {
        Host.stopGateway();
    }

    /** Logs in and waits for the menu's first answer from getMainMenuUpdates. */
    private Activity openMenu(String email, String password) throws Exception {
        Activity menu = Host.login(email, password);
        assertEquals(DEMainMenu.class, menu.getClass());
        // The saved MENU_UPDATES preference stays empty until the first getMainMenuUpdates answer
        // arrives, so a non-empty value shows the menu has drawn from it.
        Host.waitUntil(() -> !DEUserPreferences.getString(menu, "MENU_UPDATES").isEmpty());
        return menu;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int visibility(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void tilesAndShortcutsOpenTheScreensTheCodeNames() throws Exception {
        Activity menu = openMenu("maria.souza@example.com", "aurora123");
        // Each row pairs a view the extras panel shows with the activity class that clicking it
        // must start.
        Object[][] targets = { { R.id.menuCenter, DETimelineView.class },
                { R.id.menuTopLeft, DENotificationContactListView.class }, { R.id.menuTopRight, DECalendarViewNew.class },
                { R.id.menuBottomLeft, DEArrivingView.class }, { R.id.menuBottomRight, DEHealthMenuView.class },
                { R.id.profile, DEResponsibleView.class }, { R.id.documents, DEDocumentsView.class },
                { R.id.cars_shortcut, DECarListView.class }, { R.id.shortcut_arriving, DEArrivingView.class },
                { R.id.shortcut_medicines, DEMedicineListView.class }, { R.id.shortcut_class, DEEmbedUI5.class },
                { R.id.shortcut_access, DETimelineView.class }, { R.id.shortcut_cameras, DECamerasView.class },
                { R.id.shortcut_market, DEMarketView.class }, { R.id.shortcut_settings, DEPreferenceView.class } };
        for (Object[] target : targets) {
            // The extras panel is reopened before every click so the target view is visible.
            menu.findViewById(R.id.menuExtras).performClick();
            assertEquals(View.VISIBLE, visibility(menu, (Integer) target[0]));
            menu.findViewById((Integer) target[0]).performClick();
            // The started intent is popped without launching it, so the menu stays the screen
            // under test for the next row.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(((Class<?>) target[1]).getName(), started.getComponent().getClassName());
        }
        assertEquals("Escola Horizonte", text(menu, R.id.shortcut_change_login_text_1));
        menu.findViewById(R.id.menuExtras).performClick();
        // The change-login shortcut switches to MARIA's other school and opens a new menu.
        menu.findViewById(R.id.shortcut_change_login_1).performClick();
        Activity other = Host.next();
        assertEquals(DEMainMenu.class, other.getClass());
        assertEquals("escola_horizonte", DELogin.getSchemaName(app));
        // Horizonte has neither arriving nor class activities: its tile is the settings, as a fresh start shows it.
        Host.waitUntil(() -> !DEUserPreferences.getString(other, "MENU_UPDATES").isEmpty());
        assertEquals(app.getString(R.string.viewsA_menu_settings), text(other, R.id.titleBottomLeft));
    }

    @Test
    public void badgesAndSchoolPhotoComeFromTheMenuUpdates() throws Exception {
        Activity menu = openMenu("maria.souza@example.com", "aurora123");
        // The badge numbers are the counts in the sample menu update, and a zero count hides its
        // badge.
        assertEquals("4", text(menu, R.id.notificationTopLeft));
        assertEquals("2", text(menu, R.id.notificationTopRight));
        assertEquals("8", text(menu, R.id.notificationCenter));
        assertEquals(View.GONE, visibility(menu, R.id.notificationBottomRight));
        // Each highlight marker shown by the sample update must be visible.
        for (int highlight : new int[] { R.id.notificationExtras, R.id.highlight_documents, R.id.highlight_access, R.id.highlight_report_card })
            assertEquals(View.VISIBLE, visibility(menu, highlight));

        // The school photo is fetched after the menu update; waiting for its number 101 in the
        // local database also means the file was written.
        Host.waitUntil(() -> Long.valueOf(101).equals(new DEDatabaseParents(menu).getImageNo()));
        assertTrue(DESchoolImageHelper.imageFileExists());
        assertEquals("Colégio Aurora", text(menu, R.id.mainMenuSchoolName));
    }

    @Test
    public void aFlagOffHidesItsShortcutAndAZeroCountItsBadge() throws Exception {
        // Marking notification 9 as read by responsible 3 leaves João no unread notices, so the
        // top-left badge must be hidden.
        state.find("notifications", "idNotification", 9).withArray("readBy").add(3);
        Activity menu = openMenu("joao.lima@example.com", "lima2024");
        // Each flag the sample data turns off for João's school hides its shortcut, and with one
        // school the change-login shortcut is hidden too.
        for (int shortcut : new int[] { R.id.shortcut_cameras, R.id.shortcut_market, R.id.shortcut_reportcard,
                R.id.shortcut_class, R.id.shortcut_financial, R.id.shortcut_change_login_1 })
            assertEquals(View.GONE, visibility(menu, shortcut));
        assertEquals(View.GONE, visibility(menu, R.id.notificationTopLeft));
        assertEquals(View.VISIBLE, visibility(menu, R.id.shortcut_arriving));
    }

    @Test
    public void theMenuSavedForAStudentLoginStillHidesTheParentsShortcutsBeforeTheServerAnswers() throws Exception {
        // The student-login flag is set alongside an enabled camera flag, so the check below shows
        // the student login wins.
        state.find("mainMenus", "idResponsible", 1).put("isStudentLogin", true).put("isCamerasEnabled", true);
        openMenu("maria.souza@example.com", "aurora123");
        // With the gateway stopped, the fresh menu can only draw from the update saved by the
        // first menu.
        Host.stopGateway();
        Activity again = Host.start(DEMainMenu.class, null);
        assertEquals(View.GONE, visibility(again, R.id.shortcut_cameras));
    }

    @Test
    public void thePaymentReminderOpensThePayment() throws Exception {
        openMenu("joao.lima@example.com", "lima2024");
        // João's menu update asks for a payment reminder, shown as an alert.
        Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.viewsA_msg_payment_alert), shadowOf(reminder).getMessage().toString());
        reminder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work is posted to the main looper, so it is run before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent payment = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, payment.getAction());
        // The payment page is opened with ACTION_VIEW on an address ending in João's register
        // code.
        assertEquals("https://pagamentos.colegio-aurora.example/boletos/AUR1002", payment.getDataString());
    }

    @Test
    public void loginAsksToAcceptTheEnrollmentThenToConfirmTheResponsibleAndEachStudent() throws Exception {
        // Renata's login still has an unaccepted enrollment, so logging in opens the enrollment
        // screen first.
        Activity enrollment = Host.login("renata.alves@example.com", "aurora601");
        assertEquals(DEEnrollmentDisplayView.class, enrollment.getClass());
        // The contract text loads asynchronously; accepting before it shows would skip what the
        // test checks.
        Host.waitUntil(() -> text(enrollment, R.id.textViewEnrollmentContent).startsWith("CONTRATO DE PRESTAÇÃO"));
        shadowOf(enrollment).clickMenuItem(R.id.menu_accept);

        Activity responsible = Host.next();
        assertEquals(DEResponsibleView.class, responsible.getClass());
        Host.waitUntil(() -> visibility(responsible, R.id.responsibleContent) == View.VISIBLE);
        EditText name = responsible.findViewById(R.id.responsibleName);
        assertEquals("Renata Alves", name.getText().toString());
        // Emptying the name makes the save fail locally with a required-field error, read at once.
        name.setText("");
        responsible.findViewById(R.id.responsibleSaveButton).performClick();
        assertEquals(app.getString(R.string.viewsA_msg_field_required), name.getError().toString());
        name.setText("Renata Alves Costa");
        ((EditText) responsible.findViewById(R.id.responsiblePhone)).setText("(11) 91234-5678");
        responsible.findViewById(R.id.responsibleSaveButton).performClick();

        // The students are confirmed one at a time, starting with Lívia, on the student screen.
        Activity students = Host.next();
        assertEquals(DEStudentView.class, students.getClass());
        Host.waitUntil(() -> visibility(students, R.id.studentContent) == View.VISIBLE);
        assertEquals("Lívia Alves", text(students, R.id.studentName));
        assertEquals("Lactose", text(students, R.id.studentAlergies));
        ((EditText) students.findViewById(R.id.studentHealthPlanName)).setText("Vida Plena");
        students.findViewById(R.id.studentAddPicker).performClick();
        ListView pickers = students.findViewById(R.id.studentPickersList);
        Host.waitUntil(() -> pickers.getChildCount() == 1);
        // A picker row with no name makes the save stop with a toast.
        students.findViewById(R.id.studentSaveButton).performClick();
        assertEquals(app.getString(R.string.viewsA_student_msg_picker_name), ShadowToast.getTextOfLatestToast());
        students.findViewById(R.id.studentAddPicker).performClick();
        Host.waitUntil(() -> pickers.getChildCount() == 2);
        ((TextView) pickers.getChildAt(0).findViewById(R.id.name_input)).setText("Marta Alves");
        // Deleting the second, empty picker asks for confirmation; afterwards only the named
        // picker remains.
        pickers.getChildAt(1).findViewById(R.id.delete_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> pickers.getChildCount() == 1);
        assertEquals("Marta Alves", ((TextView) pickers.getChildAt(0).findViewById(R.id.name_input)).getText().toString());
        students.findViewById(R.id.studentSaveButton).performClick();
        // Saving Lívia loads the next student, Caio, whose name field is read-only.
        Host.waitUntil(() -> text(students, R.id.studentName).equals("Caio Alves"));
        assertFalse(students.findViewById(R.id.studentName).isEnabled());
        students.findViewById(R.id.studentSaveButton).performClick();
        assertEquals(DEMainMenu.class, Host.next().getClass());

        ObjectNode renata = state.find("responsibles", "idResponsible", 601);
        assertEquals("Renata Alves Costa (11) 91234-5678", renata.path("name").asText() + " " + renata.path("phone").asText());
        // Accepting and confirming everything clears all three confirmation flags on responsible
        // 601.
        for (String flag : new String[] { "isConfirmEnrollment", "isConfirmResponsible", "isConfirmStudent" })
            assertFalse(flag, renata.path(flag).asBoolean());
        ObjectNode livia = state.find("students", "idStudent", 601);
        assertEquals("Vida Plena", livia.path("healthPlanName").asText());
        assertEquals("Marta Alves", livia.path("newPickers").path(0).path("name").asText());
        // Caio was saved without changes and is still marked confirmed.
        assertTrue(state.find("students", "idStudent", 602).path("isConfirmed").asBoolean());
        // The acceptance records document 501, the enrollment shown at login.
        assertEquals(501, state.find("enrollmentAcceptances", "idResponsible", 601).path("idDocument").asInt());

        ((ObjectNode) livia.path("newPickers").path(0)).put("fileName", "document-uniforme.png");
        livia.put("birth", "");
        Activity again = Host.start(DEStudentView.class, null);
        Host.waitUntil(() -> visibility(again, R.id.studentContent) == View.VISIBLE);
        ListView saved = again.findViewById(R.id.studentPickersList);
        // A picker with a file name gets a media URL ending in /media/ followed by that name.
        assertTrue(((DEPicker) saved.getAdapter().getItem(0)).getMediaURL().matches("http://.*/media/document-uniforme.png"));
        ((EditText) again.findViewById(R.id.studentHealthPlanName)).setText("Vida Plena Mais");
        again.findViewById(R.id.studentSaveButton).performClick();
        Host.waitUntil(() -> livia.path("healthPlanName").asText().equals("Vida Plena Mais"));
        // Saving again keeps the picker's file name rather than dropping it.
        assertEquals("document-uniforme.png", livia.path("newPickers").path(0).path("fileName").asText());
        // A student with no birthday on record gets none from the date the screen shows in its place.
        assertEquals("", livia.path("birth").asText());
    }

    @Test
    public void theMenuAsksToUpdateTheResponsibleDataWithTheFieldsItRequires() throws Exception {
        // The menu update is made to require contact data with the phone mandatory, and the
        // profile's phone is emptied.
        ObjectNode updates = state.find("mainMenus", "idResponsible", 1);
        updates.put("isContactDataUpdateRequired", true).put("isPhoneRequired", true)
                .put("requestTitle", "Atualize seus dados").put("requestDescription", "Confirme o seu telefone.");
        state.find("responsibleProfiles", "idResponsible", 1).put("phone", "");
        openMenu("maria.souza@example.com", "aurora123");
        Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Accepting the request alert opens the responsible screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Activity responsible = Host.next();
        assertEquals(DEResponsibleView.class, responsible.getClass());
        Host.waitUntil(() -> visibility(responsible, R.id.responsibleContent) == View.VISIBLE);
        assertEquals("Confirme o seu telefone.", text(responsible, R.id.responsibleRequestText));
        responsible.findViewById(R.id.responsibleSaveButton).performClick();
        EditText phone = responsible.findViewById(R.id.responsiblePhone);
        // With the phone required and empty, saving fails locally with the required-field error.
        assertEquals(app.getString(R.string.viewsA_msg_field_required), phone.getError().toString());
        phone.setText("(11) 97777-1234");
        responsible.findViewById(R.id.responsibleSaveButton).performClick();
        Host.waitUntil(responsible::isFinishing);
        // The saved phone reaches the gateway's responsible record.
        assertEquals("(11) 97777-1234", state.find("responsibles", "idResponsible", 1).path("phone").asText());

        // The alert shown before is kept to check that no new one appears.
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        Activity again = Host.start(DEMainMenu.class, null);
        // The gateway now reports no update required, which the new menu saves before it is
        // checked.
        Host.waitUntil(() -> DEUserPreferences.getString(again, "MENU_UPDATES").contains("\"isContactDataUpdateRequired\":false"));
        shadowOf(Looper.getMainLooper()).idle();
        // The latest alert is still the earlier object, so the new menu asked nothing.
        assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theMenuAsksToUpdateTheStudentsDataOnTheirScreenWithThePickersPhotos() throws Exception {
        // A student-type request sends the user to the student screen instead of the responsible
        // screen.
        state.find("mainMenus", "idResponsible", 1).put("isContactDataUpdateRequired", true)
                .put("dataUpdateType", "student").put("requestDescription", "Confira alergias e quem busca.");
        ((ObjectNode) state.find("studentProfiles", "idStudent", 1).path("newPickers").get(0))
                .put("fileName", "document-uniforme.png");
        Activity menu = openMenu("maria.souza@example.com", "aurora123");
        Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Activity students = Host.next();
        assertEquals(DEStudentView.class, students.getClass());
        ListView pickers = students.findViewById(R.id.studentPickersList);
        // The photo is 64×48, so its round crop is 48 wide; the placeholder's is 64.
        Host.waitUntil(() -> pickers.getChildCount() == 1 && ((BitmapDrawable) ((ImageView) pickers.getChildAt(0)
                .findViewById(R.id.picker_image)).getDrawable()).getBitmap().getWidth() == 48);

        // The first menu is still alive and is used to open the profile.
        menu.findViewById(R.id.menuExtras).performClick();
        menu.findViewById(R.id.profile).performClick();
        Activity responsible = Host.next();
        Host.waitUntil(() -> visibility(responsible, R.id.responsibleContent) == View.VISIBLE);
        // The request text is hidden on the responsible screen, since the request was about
        // students.
        assertEquals(View.GONE, visibility(responsible, R.id.responsibleRequestText));
    }

    @Test
    public void theEnrollmentReadFromThePreferencesIsEmailed() throws Exception {
        // The settings shortcut is clicked without opening the extras panel first; the next
        // screen's enrollment item opens the contract.
        openMenu("maria.souza@example.com", "aurora123").findViewById(R.id.shortcut_settings).performClick();
        Host.next().findViewById(R.id.enrollment).performClick();
        Activity enrollment = Host.next();
        Host.waitUntil(() -> text(enrollment, R.id.textViewEnrollmentContent).startsWith("CONTRATO DE PRESTAÇÃO"));
        // The contract screen's e-mail menu item opens a second screen that shows the contract
        // again with an address field.
        shadowOf(enrollment).clickMenuItem(R.id.menu_email);

        Activity email = Host.next();
        Host.waitUntil(() -> text(email, R.id.textViewEnrollmentContent).startsWith("CONTRATO DE PRESTAÇÃO"));
        EditText address = email.findViewById(R.id.editTextEnrollmentEmail);
        shadowOf(email).clickMenuItem(R.id.menu_send);
        // An empty address is refused locally with an error, read at once.
        assertEquals(app.getString(R.string.msg_err_email_empty), address.getError().toString());
        address.setText("maria.souza@example");
        shadowOf(email).clickMenuItem(R.id.menu_send);
        // An address without a domain ending passes the local check but is refused by the gateway,
        // whose message is polled for.
        Host.waitUntil(() -> address.getError() != null && address.getError().toString().equals("Informe um e-mail válido."));
        address.setText("maria.souza@example.com");
        shadowOf(email).clickMenuItem(R.id.menu_send);
        Host.waitUntil(email::isFinishing);
        assertEquals(app.getString(R.string.msg_email_sent), ShadowToast.getTextOfLatestToast());
        // The last outbox mail is the one just sent; its address, kind and document number are
        // checked together.
        ObjectNode mail = (ObjectNode) state.list("outbox").get(state.list("outbox").size() - 1);
        assertEquals("maria.souza@example.com enrollment 501",
                mail.path("to").asText() + " " + mail.path("kind").asText() + " " + mail.path("idDocument").asInt());
    }

    @Test
    public void confirmedEventsGetRemindersThatTheNextMenuUpdateCancels() throws Exception {
        // The event day is two days from now; the current seconds stay in the Calendar, so times
        // are compared in whole minutes.
        Calendar event = Calendar.getInstance();
        event.add(Calendar.DAY_OF_MONTH, 2);
        String day = new SimpleDateFormat("yyyyMMdd").format(event.getTime());
        // Event 830 needs confirmation, is read by responsible 1 and confirmed for student 1, so
        // the app schedules reminders for it.
        state.list("calendarEvents").add(state.mapper().readTree("{\"idCalendarEvent\":830,\"idSchema\":1,\"name\":\"Reunião de pais\","
                + "\"startDate\":\"" + day + "\",\"startTime\":\"14:30\",\"isConfirmationRequired\":true,\"readBy\":[1],"
                + "\"destinations\":[{\"idStudent\":1,\"confirmationStatus\":\"confirmed\"}]}"));
        Activity menu = openMenu("maria.souza@example.com", "aurora123");

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // Each event gets its day-before and its hour-before reminder.
        assertEquals(4, scheduled.size());
        List<Long> minutes = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled)
            minutes.add(alarm.getTriggerAtMs() / 60000);
        // Sorting a copy gives the alarm times in order, while scheduled keeps the manager's own
        // order.
        Collections.sort(minutes);
        event.add(Calendar.DAY_OF_MONTH, -1);
        event.set(Calendar.HOUR_OF_DAY, 14);
        event.set(Calendar.MINUTE, 30);
        // The first scheduled alarm and the earliest time are both the day-before reminder, one
        // day before the event at 14:30.
        assertEquals(event.getTimeInMillis() / 60000, scheduled.get(0).getTriggerAtMs() / 60000);
        assertEquals(event.getTimeInMillis() / 60000, (long) minutes.get(0));
        event.add(Calendar.DAY_OF_MONTH, 1);
        event.set(Calendar.HOUR_OF_DAY, 13);
        // The hour-before reminder is at 13:30 on the event day.
        assertEquals(event.getTimeInMillis() / 60000, (long) minutes.get(1));
        event.add(Calendar.DAY_OF_MONTH, 4);
        event.set(Calendar.HOUR_OF_DAY, 0);
        event.set(Calendar.MINUTE, 0);
        // The other two alarms fall six days from today, at 00:00 and at 23:00.
        assertEquals(event.getTimeInMillis() / 60000, (long) minutes.get(2));
        event.set(Calendar.HOUR_OF_DAY, 23);
        assertEquals(event.getTimeInMillis() / 60000, (long) minutes.get(3));

        // Firing the first alarm's PendingIntent makes the app post the reminder notification.
        scheduled.get(0).operation.send();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Host.waitUntil(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue(shadowOf(shown).getContentText().toString().startsWith("Ana Souza: Reunião de pais em "));
        // Tapping the notification opens DEInitialView, the app's start screen.
        assertEquals(DEInitialView.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // With the events removed from the gateway, the menu update started by the push call must
        // cancel every alarm.
        state.list("calendarEvents").removeAll();
        ((DEMainMenu) menu).onPushNotification(null);
        Host.waitUntil(() -> alarms.getScheduledAlarms().isEmpty());
    }
}
