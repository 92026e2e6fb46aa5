/*
 * Drives the calendar screen under Robolectric against a local GatewayServer: the month grid and
 * scrolling event list, search and the pending filter, per-student answers, attachments and
 * conference links, and push messages that refresh the screen or post a notification. Each test
 * logs in and opens the calendar from the main menu, then reads the list back through rows and
 * eventRow, which turn the adapter's items into month headers, event names or rendered event
 * views. Events are added straight to the gateway's calendarEvents list under the state's lock,
 * and results are checked both on screen and in the gateway's state.
 */
package com.zalrato.parents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.messaging.RemoteMessage;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.views.DECustomToggleButton;
import com.zalrato.parents.adapters.DECalendarAdapterNew;
import com.zalrato.parents.messaging.DEMessagingService;
import com.zalrato.parents.models.DECalendarDay;
import com.zalrato.parents.models.DECalendarEvent2;
import com.zalrato.parents.models.DECalendarMonth;
import com.zalrato.parents.models.DEMenuUpdates;
import com.zalrato.parents.views.DECalendarViewNew;
import com.zalrato.parents.views.DEMainMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import gateway.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class CalendarJobsTest {

    /**
     * yyyyMMdd without separators; its first six characters give the "#yyyyMM" header form that
     * rows produces.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;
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
    public void browseMonthsAndWeeks() throws Exception {
        LocalDate today = LocalDate.now();
        addEvent(820, "Volta às aulas", today.minusMonths(2).withDayOfMonth(1));
        addEvent(821, "Excursão ao museu", today.minusMonths(4).withDayOfMonth(15));
        DECalendarViewNew calendar = openCalendar();
        List<String> rows = rows(calendar);
        assertTrue(rows.contains("Volta às aulas"));
        // The list starts with the event two months back but not the one four months back, and the
        // seeded meeting sits after the current month's header.
        assertTrue(rows.indexOf("Reunião de pais e mestres") > rows.indexOf(month(today)));
        assertFalse(rows.contains("Reunião da turma do 3º ano A") || rows.contains("Excursão ao museu"));
        GridView grid = calendar.findViewById(R.id.gridViewCalendar);
        List<Integer> marked = new ArrayList<>();
        // Collects the day numbers of grid cells whose event marker is visible; cells without a
        // date are skipped.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            DEDate cell = ((DECalendarAdapterNew.CalendarDay) grid.getAdapter().getItem(i)).getDate();
            if (cell != null && grid.getAdapter().getView(i, null, grid).findViewById(R.id.viewEvents).getVisibility() == View.VISIBLE)
                marked.add(cell.getDay());
        }
        // Expected marks are the days at -10, 0, 2 and 7 from today that fall in this month: with
        // today the 5th, -10 lands in the previous month, leaving 5, 7 and 12.
        assertEquals(Stream.of(-10, 0, 2, 7).map(today::plusDays).filter(day -> day.getMonth() == today.getMonth())
                .map(LocalDate::getDayOfMonth).collect(Collectors.toList()), marked);

        ListView list = calendar.findViewById(R.id.calendar_events_list);
        // Scrolling to the last row and letting it rest must load later months, up to six months
        // ahead.
        scrollAndRest(list, list.getAdapter().getCount() - 1);
        Host.waitUntil(() -> rows(calendar).contains(month(today.plusMonths(6))));

        // After three steps back the list must come to hold the event four months back.
        for (int i = 0; i < 3; i++)
            calendar.findViewById(R.id.prevMonth).performClick();
        Host.waitUntil(() -> rows(calendar).contains("Excursão ao museu"));
    }

    @Test
    public void monthEndWeeksGroupUnderOneMonthHeader() throws Exception {
        // First day of the month after next, moved on while it falls on Sunday or Monday, so the
        // day before is in the same week whether weeks start on Sunday or Monday.
        LocalDate first = LocalDate.now().withDayOfMonth(1).plusMonths(1);
        while (first.getDayOfWeek() == DayOfWeek.SUNDAY || first.getDayOfWeek() == DayOfWeek.MONDAY)
            first = first.plusMonths(1);
        // Expected order: the event on the last day of the previous month, the new month's header,
        // then the two events inside the new month.
        List<String> added = List.of("Conselho de classe", month(first), "Início das aulas", "Entrega de materiais");
        addEvent(800, added.get(0), first.minusDays(1));
        addEvent(801, added.get(2), first);
        addEvent(802, added.get(3), first.plusDays(5));

        List<String> rows = rows(openCalendar());
        // Keeps only headers and the added events, so seeded events don't shift the indexes.
        rows.removeIf(row -> !row.startsWith("#") && !added.contains(row));
        int header = rows.indexOf(month(first));
        assertEquals(added, rows.subList(header - 1, header + 3));
        // The header appears once: the week spanning both months doesn't repeat it.
        assertEquals(header, rows.lastIndexOf(month(first)));
    }

    @Test
    public void searchAndPendingFilter() throws Exception {
        DECalendarViewNew calendar = openCalendar();
        // Search opens from the options menu, and runs on the keyboard's search action.
        shadowOf(calendar).clickMenuItem(R.id.event_search);
        EditText field = calendar.findViewById(R.id.comp_search_field);
        field.setText("reunião");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Matching ignores case: the lower-case term finds two events whose names start with a
        // capital.
        Host.waitUntil(() -> rows(calendar).equals(List.of("Reunião de pais e mestres", "Reunião on-line com a coordenação")));
        assertEquals("reunião", ((TextView) calendar.findViewById(R.id.search_term_display)).getText().toString());

        // Cancelling the search brings back the full list.
        calendar.findViewById(R.id.search_cancel_image).performClick();
        Host.waitUntil(() -> rows(calendar).contains("Passeio ao zoológico"));

        // The inbox item leaves only the event still waiting for an answer.
        shadowOf(calendar).clickMenuItem(R.id.menu_calendar_inbox);
        Host.waitUntil(() -> rows(calendar).equals(List.of("Reunião de pais e mestres")));
    }

    @Test
    public void confirmDeclineAndMarkRead() throws Exception {
        DECalendarViewNew calendar = openCalendar();
        // Opening the calendar marks event 701 as read by responsible 1 on the gateway.
        Host.waitUntil(() -> readBy(701).equals("[1]"));

        View meeting = eventRow(calendar, "Reunião de pais e mestres");
        ViewGroup answers = meeting.findViewById(R.id.confirm_list);
        assertEquals(View.VISIBLE, meeting.findViewById(R.id.new_event_flag).getVisibility());
        // The first student accepts and the second declines; each answer shows its status once the
        // gateway has replied.
        answers.getChildAt(0).findViewById(R.id.accept_button).performClick();
        answers.getChildAt(1).findViewById(R.id.decline_button).performClick();
        Host.waitUntil(() -> answered(eventRow(calendar, "Reunião de pais e mestres"), 0)
                && answered(eventRow(calendar, "Reunião de pais e mestres"), 1));
        assertEquals("confirmed", status(701, 1));
        assertEquals("declined", status(701, 2));

        View answered = eventRow(calendar, "Reunião de pais e mestres");
        assertAnswer(answered, 0, "Ana Souza", true);
        assertAnswer(answered, 1, "Pedro Souza", false);

        // A fresh activity reloads from the gateway: the new-event flag is gone and both answers
        // are kept.
        DECalendarViewNew later = Host.start(DECalendarViewNew.class, null);
        Host.waitUntil(() -> rows(later).contains("Reunião de pais e mestres"));
        View reloaded = eventRow(later, "Reunião de pais e mestres");
        assertEquals(View.GONE, reloaded.findViewById(R.id.new_event_flag).getVisibility());
        assertAnswer(reloaded, 0, "Ana Souza", true);
        assertAnswer(reloaded, 1, "Pedro Souza", false);

        DEMainMenu menu = Host.start(DEMainMenu.class, null);
        // The main menu stores calendar alarms in preferences under CALENDAR_ALARMS_TAG, and its
        // top-right badge stays hidden.
        Host.waitUntil(() -> DEUserPreferences.getString(menu, DEMenuUpdates.CALENDAR_ALARMS_TAG).contains("Reunião de pais e mestres"));
        assertEquals(View.GONE, menu.findViewById(R.id.notificationTopRight).getVisibility());
    }

    @Test
    public void attachmentAndConferenceLink() throws Exception {
        DECalendarViewNew calendar = openCalendar();
        eventRow(calendar, "Passeio ao zoológico").findViewById(R.id.calendar_attachment).performClick();
        // The attachment opens through a chooser wrapping a VIEW intent for a PDF, under an
        // authority equal to the app's package name.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(calendar.getPackageName(), view.getData().getAuthority());
        File downloaded = new File(calendar.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), view.getData().getLastPathSegment());
        // The file saved in the app's documents folder must match the gateway's stub byte for
        // byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/gateway/media/calendar-autorizacao-passeio.pdf")), Files.readAllBytes(downloaded.toPath()));

        View online = eventRow(calendar, "Reunião on-line com a coordenação");
        // The conference button is hidden on events without a link, and opens the link with
        // ACTION_VIEW.
        assertEquals(View.GONE, eventRow(calendar, "Passeio ao zoológico").findViewById(R.id.google_meet_button).getVisibility());
        online.findViewById(R.id.google_meet_button).performClick();
        Intent meet = nextStarted();
        assertEquals(Intent.ACTION_VIEW, meet.getAction());
        assertEquals("https://meet.google.com/abc-defg-hij", meet.getDataString());
    }

    @Test
    public void calendarPushRefreshesTheOpenCalendar() throws Exception {
        DECalendarViewNew calendar = openCalendar();
        addEvent(810, "Aula extra de robótica", LocalDate.now().plusDays(5));
        // Adding on the gateway alone doesn't change the open list.
        assertFalse(rows(calendar).contains("Aula extra de robótica"));

        // A push carrying only a message is handled first; idling the main looper runs what it
        // posted before the next push.
        Robolectric.buildService(DEMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("escola@fcm.googleapis.com").addData("message", "Aviso").build());
        shadowOf(Looper.getMainLooper()).idle();
        RemoteMessage push = new RemoteMessage.Builder("escola@fcm.googleapis.com")
                .addData("command", "3").addData("message", "Novo evento no calendário").build();
        // The push with command "3" must refresh the open calendar and show its message as a
        // toast.
        Robolectric.buildService(DEMessagingService.class).create().get().onMessageReceived(push);
        Host.waitUntil(() -> rows(calendar).contains("Aula extra de robótica"));
        assertEquals("Novo evento no calendário", ShadowToast.getTextOfLatestToast());

        // Once the activity is paused, the same push posts a notification instead, read here under
        // id 6.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(calendar);
        Robolectric.buildService(DEMessagingService.class).create().get().onMessageReceived(push);
        Notification posted = shadowOf((NotificationManager) calendar.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(6);
        assertEquals("Novo evento no calendário", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private static DECalendarViewNew openCalendar() throws Exception {
        // The main menu's top-right tile opens the calendar; the seeded meeting shows once the
        // list has loaded.
        Host.login("maria.souza@example.com", "aurora123").findViewById(R.id.menuTopRight).performClick();
        DECalendarViewNew calendar = (DECalendarViewNew) Host.next();
        Host.waitUntil(() -> rows(calendar).contains("Reunião de pais e mestres"));
        return calendar;
    }

    /** The list's rows in order: a month header as "#yyyyMM", a day by the names of its events. */
    private static List<String> rows(DECalendarViewNew calendar) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = ((ListView) calendar.findViewById(R.id.calendar_events_list)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof DECalendarMonth)
                rows.add("#" + ((DECalendarMonth) item).getDate().toString().substring(0, 6));
            else if (item instanceof DECalendarDay)
                for (DECalendarEvent2 event : ((DECalendarDay) item).getEvents())
                    rows.add(event.getName());
        }
        return rows;
    }

    private static String month(LocalDate date) {
        return "#" + date.format(DAY).substring(0, 6);
    }

    /** The event's view as the list draws it on its day's row. */
    private static View eventRow(DECalendarViewNew calendar, String name) {
        ListView list = calendar.findViewById(R.id.calendar_events_list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof DECalendarDay) {
                // Renders each day row through the adapter and searches its event children by
                // name; throws if none matches, so callers always get a view.
                ViewGroup events = adapter.getView(i, null, list).findViewById(R.id.day_events);
                for (int j = 0; j < events.getChildCount(); j++) {
                    View event = events.getChildAt(j);
                    if (((TextView) event.findViewById(R.id.event_name)).getText().toString().equals(name))
                        return event;
                }
            }
        }
        throw new AssertionError("no row for " + name);
    }

    private static boolean answered(View event, int index) {
        View answer = ((ViewGroup) event.findViewById(R.id.confirm_list)).getChildAt(index);
        // An answer counts once its status view is visible.
        return answer.findViewById(R.id.confirm_status).getVisibility() == View.VISIBLE;
    }

    private static void assertAnswer(View event, int index, String student, boolean accepted) {
        View answer = ((ViewGroup) event.findViewById(R.id.confirm_list)).getChildAt(index);
        assertEquals(student, ((TextView) answer.findViewById(R.id.destination_name)).getText().toString());
        assertEquals(View.VISIBLE, answer.findViewById(R.id.confirm_status).getVisibility());
        // The accept and decline toggles must be opposite.
        assertEquals(accepted, ((DECustomToggleButton) answer.findViewById(R.id.accept_button)).isChecked());
        assertEquals(!accepted, ((DECustomToggleButton) answer.findViewById(R.id.decline_button)).isChecked());
    }

    /** Scrolls the list as a finger would: through the middle, to the position, then lets it rest. */
    private static void scrollAndRest(ListView list, int position) throws Exception {
        // setSelection alone reports no idle scroll state, so the list's scroll listener is read
        // by reflection and sent SCROLL_STATE_IDLE by hand once the last row shows; jumping to the
        // middle first moves the first visible row off zero, as a real scroll does.
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
        list.setSelection(list.getAdapter().getCount() / 2);
        Host.waitUntil(() -> list.getFirstVisiblePosition() > 0);
        list.setSelection(position);
        Host.waitUntil(() -> list.getLastVisiblePosition() == position);
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static Intent nextStarted() throws Exception {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call sees the next one;
        // the array carries it out of the lambda.
        Host.waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    private String readBy(long idEvent) {
        // Read under the state's lock, like every edit of the state in these tests.
        synchronized (gateway.state()) {
            return gateway.state().find("calendarEvents", "idCalendarEvent", idEvent).path("readBy").toString();
        }
    }

    private String status(long idEvent, long idStudent) {
        synchronized (gateway.state()) {
            // Returns that student's confirmationStatus, or null if the event has no destination
            // for the student.
            for (JsonNode destination : gateway.state().find("calendarEvents", "idCalendarEvent", idEvent).path("destinations"))
                if (destination.path("idStudent").asLong() == idStudent)
                    return destination.path("confirmationStatus").asText();
        }
        return null;
    }

    /** A one-day event of the school for Ana, as the school would add it. */
    private void addEvent(long id, String name, LocalDate day) throws Exception {
        // All-day, already read by responsible 1, with student 1 as its only destination; start
        // and end are the same yyyyMMdd day.
        ObjectNode event = (ObjectNode) gateway.state().mapper().readTree("{\"idSchema\":1,\"isAllDay\":true,"
                + "\"idCalendarIcon\":\"general\",\"readBy\":[1],\"destinations\":[{\"idStudent\":1}]}");
        event.put("idCalendarEvent", id).put("name", name).put("startDate", day.format(DAY)).put("endDate", day.format(DAY));
        synchronized (gateway.state()) {
            gateway.state().list("calendarEvents").add(event);
        }
    }
}
