/*
 * Covers the health area reached from the main menu's bottom-right tile: the symptom check-in, the
 * medicine list and detail screens, and a medicine push notification. Each test runs against a
 * fresh gateway server. openHealthRow logs in and picks a row of the health menu. Tests then tap
 * through the screens and hand activity results over themselves where the system normally would.
 * They compare what is shown, and the gateway's stored check-ins and medicines, with the fixture
 * data. The check-in test follows the chain of result screens that opens, one student after
 * another.
 */
package com.zalrato.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.firebase.messaging.RemoteMessage;
import com.zalrato.parents.messaging.DEMessagingService;
import com.zalrato.parents.views.DEHealthCheckin;
import com.zalrato.parents.views.DEHealthSymptomsFalse;
import com.zalrato.parents.views.DEHealthSymptomsTrue;
import com.zalrato.parents.views.DEInitialView;
import com.zalrato.parents.views.DEMedicineDetailView;
import com.zalrato.parents.views.DEMedicineListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import gateway.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class HealthJobsTest {

    private GatewayServer gateway;

    @Before
    public void gateway() throws Exception {
        gateway = Host.startGateway();
    }

    @After
    public void stop() {
        Host.stopGateway();
    }

    /** Main menu → health tile → the health menu's row (0 check-in, 1 medicines). */
    private Activity openHealthRow(int row) throws Exception {
        Activity menu = Host.login("maria.souza@example.com", "aurora123");
        menu.findViewById(R.id.menuBottomRight).performClick();
        ListView rows = Host.next().findViewById(R.id.healthMenuList);
        // Fires the list's item-click listener directly, with no row view and the row given as
        // both position and id.
        rows.performItemClick(null, row, row);
        return Host.next();
    }

    @Test
    public void checkinShowsEachStudentsResultAndIsRecorded() throws Exception {
        Activity checkin = openHealthRow(0);
        assertEquals(DEHealthCheckin.class, checkin.getClass());
        ViewGroup cards = checkin.findViewById(R.id.studentContainer);
        // One card for each of the two students.
        Host.waitUntil(() -> cards.getChildCount() == 2);

        checkin.findViewById(R.id.buttonSendCheckin).performClick();
        // Sending before any card is answered is refused with a toast naming a student.
        assertEquals("Responda o check-in de Ana Souza.", ShadowToast.getTextOfLatestToast());

        for (int i = 0; i < 2; i++) {
            View card = cards.getChildAt(i);
            // Cards are told apart by the name they show, not by their position.
            boolean isAna = ((TextView) card.findViewById(R.id.textStudentName)).getText().toString().equals("Ana Souza");
            ViewGroup symptoms = card.findViewById(R.id.symptomContainer);
            (isAna ? symptoms.getChildAt(0) : card.findViewById(R.id.checkNoSymptoms)).performClick();
        }
        checkin.findViewById(R.id.buttonSendCheckin).performClick();

        // Sending opens the first student's result screen; the class reflects whether symptoms
        // were reported.
        Activity result = Host.next();
        assertEquals(DEHealthSymptomsTrue.class, result.getClass());
        assertEquals("Ana Souza", ((TextView) result.findViewById(R.id.name_student_symptoms)).getText().toString());
        // Tapping the result card moves on to the next student's result screen.
        result.findViewById(R.id.healt_symptons_card).performClick();
        result = Host.next();
        assertEquals(DEHealthSymptomsFalse.class, result.getClass());
        assertEquals("Pedro Souza", ((TextView) result.findViewById(R.id.name_student_symptoms)).getText().toString());

        JsonNode recorded = gateway.state().root().get("healthCheckins");
        assertEquals(2, recorded.size());
        // The stored order of the two check-ins is not assumed; the one with idStudent 1 is picked
        // by id.
        JsonNode ana = recorded.get(0).path("idStudent").asLong() == 1 ? recorded.get(0) : recorded.get(1);
        assertTrue(ana.path("hasSymptoms").asBoolean());
        assertEquals("Febre", ana.path("symptoms").get(0).asText());

        // The same result twice in a row: the screen Ana's card opens hands Pedro on to his result's.
        ((ViewGroup) cards.getChildAt(1).findViewById(R.id.symptomContainer)).getChildAt(0).performClick();
        // Both students now report symptoms, so the first result's card opens a
        // DEHealthSymptomsFalse screen, which forwards to the second student's
        // DEHealthSymptomsTrue screen.
        assertHandedOn(checkin, DEHealthSymptomsFalse.class, DEHealthSymptomsTrue.class);
        // With both cards marked as having no symptoms, the pair is reversed: a
        // DEHealthSymptomsTrue screen forwards to a DEHealthSymptomsFalse one.
        cards.getChildAt(0).findViewById(R.id.checkNoSymptoms).performClick();
        cards.getChildAt(1).findViewById(R.id.checkNoSymptoms).performClick();
        assertHandedOn(checkin, DEHealthSymptomsTrue.class, DEHealthSymptomsFalse.class);
    }

    /** Sends the check-in and taps the first result's card: the screen it opens hands Pedro on. */
    private static void assertHandedOn(Activity checkin, Class<?> forwarding, Class<?> shown) throws Exception {
        checkin.findViewById(R.id.buttonSendCheckin).performClick();
        // The first result screen's card is tapped as soon as the screen has started.
        Host.next().findViewById(R.id.healt_symptons_card).performClick();
        // The middle screen is checked only by its class; it moves on to the next screen without
        // input.
        assertEquals(forwarding, Host.next().getClass());
        Activity result = Host.next();
        assertEquals(shown, result.getClass());
        assertEquals("Pedro Souza", ((TextView) result.findViewById(R.id.name_student_symptoms)).getText().toString());
    }

    @Test
    public void medicineListShowsTheStudentsAuthorisations() throws Exception {
        Activity list = openHealthRow(1);
        assertEquals(DEMedicineListView.class, list.getClass());
        // The fixture student has one medicine; the row reads name, dose with form, date range and
        // times.
        assertEquals("Amoxicilina|5 ml (Suspensão)|3/3/2025 a 10/3/2025|08:00 / 15:00", waitForRows(list, 1)[0]);
    }

    @Test
    public void addAndEditAMedicineWithTimesAndPrescriptionPhoto() throws Exception {
        Activity list = openHealthRow(1);
        waitForRows(list, 1);

        list.findViewById(R.id.buttonAddMedicine).performClick();
        Activity detail = Host.next();
        ((EditText) detail.findViewById(R.id.editMedicineName)).setText("Dipirona");
        ((EditText) detail.findViewById(R.id.editDose)).setText("10 gotas");
        ViewGroup times = detail.findViewById(R.id.timeList);
        // Taps the second time entry and picks the third option of its dialog; the expected added
        // row ends with that time.
        times.getChildAt(1).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        detail.findViewById(R.id.buttonPhoto).performClick();
        Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result is delivered here with a small bitmap in the "data" extra, the
        // thumbnail form an ACTION_IMAGE_CAPTURE result takes.
        shadowOf(detail).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        detail.findViewById(R.id.buttonSave).performClick();
        // The detail's result reaches the list only through returnResult, after the detail has
        // finished.
        returnResult(detail, list);
        String added = waitForRows(list, 2)[1];
        // Only the start and the end of the row are checked; the date range between them is left
        // out.
        assertTrue(added, added.startsWith("Dipirona|10 gotas (Comprimido)|") && added.endsWith("|12:00"));

        ListView rows = list.findViewById(R.id.medicineList);
        // Position 1 is the medicine just added; its adapter item id is passed along as the list
        // would pass it.
        rows.performItemClick(null, 1, rows.getAdapter().getItemId(1));
        detail = Host.next();
        View photo = detail.findViewById(R.id.imageMedicine);
        // The stored photo appears only after loading, so the image view is polled until it is
        // visible.
        Host.waitUntil(() -> photo.getVisibility() == View.VISIBLE);
        ((EditText) detail.findViewById(R.id.editDose)).setText("15 gotas");
        detail.findViewById(R.id.buttonSave).performClick();
        returnResult(detail, list);
        Host.waitUntil(() -> rowTexts(list)[1].startsWith("Dipirona|15 gotas"));

        JsonNode saved = gateway.state().findText("medicines", "medicineName", "Dipirona");
        assertEquals("15 gotas", saved.path("dose").asText());
        // A nonempty mediaName shows that the photo was stored with the medicine.
        assertTrue(saved.path("mediaName").asText().length() > 0);
    }

    @Test
    public void medicineWithoutNameIsNotSent() throws Exception {
        Activity list = openHealthRow(1);
        waitForRows(list, 1);
        list.findViewById(R.id.buttonAddMedicine).performClick();
        Activity detail = Host.next();
        ((EditText) detail.findViewById(R.id.editDose)).setText("10 gotas");
        detail.findViewById(R.id.buttonSave).performClick();
        assertEquals("Informe o nome do medicamento.", ShadowToast.getTextOfLatestToast());
        assertFalse(detail.isFinishing());
        // The gateway still holds two medicines, so nothing was sent.
        assertEquals(2, gateway.state().list("medicines").size());
    }

    @Test
    public void medicinePushOpensTheMedicines() throws Exception {
        Activity menu = Host.login("maria.souza@example.com", "aurora123");
        // The menu is paused before the message arrives, as when the app is in the background.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(menu);
        Robolectric.setupService(DEMessagingService.class).onMessageReceived(new RemoteMessage.Builder("push")
                .addData("message", "Medicamento administrado").addData("command", "6")
                .addData("schemaName", "colegio_aurora").build());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The message's effect is read back as the notification it posted.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // Starts the initial view with the intent wrapped by the notification's pending intent, as
        // tapping the notification would.
        Host.start(DEInitialView.class, shadowOf(notification.contentIntent).getSavedIntent());

        // The initial view leads to a detail screen, which is followed by the medicine list.
        assertEquals(DEMedicineDetailView.class, Host.next().getClass());
        Activity list = Host.next();
        assertEquals(DEMedicineListView.class, list.getClass());
        assertTrue(waitForRows(list, 1)[0].startsWith("Amoxicilina|"));
    }

    /** Hands the finished detail screen's result to the list, as the system does. */
    private static void returnResult(Activity detail, Activity list) throws Exception {
        // Polls until the detail has finished, then gives the list its result code and intent
        // under the detail's own launch intent.
        Host.waitUntil(detail::isFinishing);
        shadowOf(list).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
    }

    private static String[] waitForRows(Activity list, int count) throws Exception {
        // Polls until the list holds exactly count rows, then reads every row.
        Host.waitUntil(() -> ((ListView) list.findViewById(R.id.medicineList)).getAdapter().getCount() == count);
        return rowTexts(list);
    }

    /** Each row as the user reads it: name|dose|period|times. */
    private static String[] rowTexts(Activity list) {
        ListView rows = list.findViewById(R.id.medicineList);
        String[] texts = new String[rows.getAdapter().getCount()];
        for (int i = 0; i < texts.length; i++) {
            // Rows are inflated fresh from the adapter rather than taken from the list's attached
            // children.
            View row = rows.getAdapter().getView(i, null, rows);
            texts[i] = text(row, R.id.textViewMedicineName) + "|" + text(row, R.id.textViewDose) + "|"
                    + text(row, R.id.textViewPeriod) + "|" + text(row, R.id.textViewTime);
        }
        return texts;
    }

    private static String text(View row, int id) {
        // Text of the TextView with the given id inside a row.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
