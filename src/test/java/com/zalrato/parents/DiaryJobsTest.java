/*
 * Drives the diary screen under Robolectric against a gateway server that each test starts before
 * and stops after. Every test logs in, opens the diary from the main menu's centre tile and waits
 * for the header to name the first student. It then changes the shown day through the screen's
 * date dialog, switches student or saves a free-text entry. Results are checked as flattened view
 * text, and after a save also in the gateway's stored diaries. The helpers at the end read text
 * from the view tree, tap a view by its text and find the editable entry.
 */
package com.zalrato.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalrato.parents.views.DEDiaryEditText;
import com.zalrato.parents.views.DEDiaryViewList;
import com.zalrato.parents.views.DEStudentSelectionComponent;
import com.zalrato.parents.views.DEStudentSelectionListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import gateway.GatewayServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class DiaryJobsTest {

    private GatewayServer gateway;

    @Before
    public void gateway() throws Exception {
        gateway = Host.startGateway();
    }

    @After
    public void stop() {
        Host.stopGateway();
    }

    @Test
    public void seesTheDiaryOfADayAndMovesToAnother() throws Exception {
        DEDiaryViewList diary = openDiary();
        String day = showDay(diary, 2025, 2, 10, "Comeu tudo");
        // The flattened day text is the failure message, so a broken check prints everything the
        // list showed.
        assertTrue(day, day.contains("Alimentação") && day.contains("Almoço às 11:30") && day.contains("Sono") && day.contains("90"));
        // texts ends each TextView with a newline, so this matches a label immediately followed by
        // its value in tree order.
        assertTrue(day, day.contains("Lanche\nNão informado") && day.contains("Mandar uma muda de roupa amanhã."));
        // Searched over the whole window, not just the list; the second day below must not offer
        // this button.
        assertTrue(texts(diary.getWindow().getDecorView()).contains("Confirmar"));
        day = showDay(diary, 2025, 2, 7, "Comeu pouco");
        assertFalse(day, day.contains("Sono"));
        assertFalse(texts(diary.getWindow().getDecorView()).contains("Confirmar"));
    }

    @Test
    public void aDayWithNoDiaryShowsNothing() throws Exception {
        DEDiaryViewList diary = openDiary();
        showDay(diary, 2025, 2, 10, "Comeu tudo");
        showDay(diary, 2025, 2, 11, "");
        assertEquals(0, ((ViewGroup) diary.findViewById(R.id.diaryItems)).getChildCount());
        // When a day has no diary, the header still names the student who was selected before.
        assertEquals("Marina Ribeiro", header(diary).getButtonName().getText().toString());
    }

    @Test
    public void picksAnotherStudent() throws Exception {
        DEDiaryViewList diary = openDiary();
        showDay(diary, 2025, 2, 10, "Comeu tudo");
        header(diary).getButtonName().performClick();
        // Robolectric records an activity started for result instead of launching it, so the
        // picker is built here from the recorded intent.
        ShadowActivity.IntentForResult request = shadowOf(diary).getNextStartedActivityForResult();
        ActivityController<DEStudentSelectionListView> controller = Robolectric.buildActivity(DEStudentSelectionListView.class, request.intent);
        // Gives the picker a calling activity, as the system would when it is started for result.
        shadowOf(controller.get()).setCallingActivity(diary.getComponentName());
        DEStudentSelectionListView picker = controller.setup().get();
        Host.waitUntil(() -> texts(picker.findViewById(R.id.studentList)).contains("Tiago Ribeiro"));
        clickText(picker.findViewById(R.id.studentList), "Tiago Ribeiro");
        assertTrue(picker.isFinishing());
        // Robolectric does not route results between activities, so the picker's result code and
        // intent are handed to the diary here; the list must then reload for the chosen student.
        shadowOf(diary).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Host.waitUntil(() -> texts(diary.findViewById(R.id.diaryItems)).contains("Repetiu"));
        assertEquals("Tiago Ribeiro", header(diary).getButtonName().getText().toString());
    }

    @Test
    public void fillsInAndSavesTheDiary() throws Exception {
        DEDiaryViewList diary = openDiary();
        showDay(diary, 2025, 2, 10, "Comeu tudo");
        field(diary).setText("Ela tossiu à noite.");
        assertTrue(clickText(diary.getWindow().getDecorView(), "Confirmar"));
        Host.waitUntil(() -> "Agenda salva".equals(ShadowToast.getTextOfLatestToast()));
        // Index path into the stored diaries: second diary, third group, second activity, which
        // fits the gateway's fixture data.
        JsonNode saved = gateway.state().list("diaries").get(1).path("groups").get(2).path("activities").get(1);
        assertEquals("Ela tossiu à noite.", saved.path("statusValue").asText());
        // Moving to another day and back makes the screen load the saved day again, so the field's
        // text comes from the reload and not from the view that was edited.
        showDay(diary, 2025, 2, 7, "Comeu pouco");
        showDay(diary, 2025, 2, 10, "Comeu tudo");
        assertEquals("Ela tossiu à noite.", field(diary).getText().toString());
    }

    @Test
    public void turningTheScreenWhileTheDiaryLoadsStillShowsIt() throws Exception {
        Activity menu = Host.login("paula.ribeiro@example.com", "recanto123");
        menu.findViewById(R.id.menuCenter).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Calling recreate straight after create mimics turning the screen before the load
        // finishes; the new instance must still fill in the header.
        DEDiaryViewList diary = Robolectric.buildActivity(DEDiaryViewList.class, open).create().recreate().start().resume().visible().get();
        Host.waitUntil(() -> "Marina Ribeiro".equals(header(diary).getButtonName().getText().toString()));
    }

    private static DEDiaryViewList openDiary() throws Exception {
        Activity menu = Host.login("paula.ribeiro@example.com", "recanto123");
        menu.findViewById(R.id.menuCenter).performClick();
        DEDiaryViewList diary = (DEDiaryViewList) Host.next();
        Host.waitUntil(() -> "Marina Ribeiro".equals(header(diary).getButtonName().getText().toString()));
        return diary;
    }

    private static DEStudentSelectionComponent header(Activity diary) {
        return diary.findViewById(R.id.studentSelection);
    }

    /** Picks the date in the screen's date dialog and waits for the list to show the text. */
    private static String showDay(DEDiaryViewList diary, int year, int month, int day, String text) throws Exception {
        shadowOf(diary).clickMenuItem(R.id.menu_change_date);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month argument is zero-based, as DatePickerDialog.updateDate expects.
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View list = diary.findViewById(R.id.diaryItems);
        // An empty text means waiting for an empty list, because every string contains the empty
        // string and the wait would end at once.
        Host.waitUntil(() -> text.isEmpty() ? ((ViewGroup) list).getChildCount() == 0 : texts(list).contains(text));
        return texts(list);
    }

    private static DEDiaryEditText field(Activity diary) {
        ViewGroup list = diary.findViewById(R.id.diaryItems);
        // Searching only inside the list returns the first entry view with this id in depth-first
        // order.
        return list.findViewById(R.id.itemTextEdit);
    }

    /**
     * Concatenates the text of every visible TextView depth-first, each followed by a newline; a
     * view that is not visible hides its whole subtree.
     */
    private static String texts(View view) {
        StringBuilder text = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof TextView)
            text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /**
     * Tries matching TextViews depth-first and stops at the first one whose performClick reports a
     * handled click; false means none did.
     */
    private static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view.performClick();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text))
                    return true;
            }
        }
        return false;
    }
}
