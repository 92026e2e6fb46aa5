/*
 * Runs DEDatabaseParents against Robolectric's SQLite in one test whose steps build on each other:
 * the seeded settings rows, the confirmation rows and the calendar event table. The unread count
 * is checked after insert, and again after a confirmation's isNew flag is cleared and the event is
 * written back.
 */
package com.zalrato.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.zalrato.common.util.DEDate;
import com.zalrato.parents.database.DEDatabaseParents;
import com.zalrato.parents.models.DECalendarEvent;
import com.zalrato.parents.models.DECalendarEvents;
import com.zalrato.parents.models.DEConfirmation;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The create, seed, insert, update, query and truncate cycle, through the app's own tables. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * Builds the event through load from JSON shaped like the server's, with one confirmation
     * whose isNew flag decides whether the event counts as unread.
     */
    private static DECalendarEvent event(long id, DEDate date, boolean isNew) throws Exception {
        DECalendarEvent event = new DECalendarEvent();
        event.load(new JSONObject().put("idEvent", id).put("name", "Reunião " + id).put("date", date.toString())
                .put("startTime", "08:00").put("finishTime", "09:00").put("confirmations", new org.json.JSONArray()
                        .put(new JSONObject().put("idStudent", 7).put("name", "Ana").put("isConfirmed", false).put("isNew", isNew))));
        return event;
    }

    @Test
    public void seededRowsAreUpdatedAndEventsStoredQueriedAndCleared() throws Exception {
        DEDatabaseParents database = new DEDatabaseParents(RuntimeEnvironment.getApplication());
        assertEquals(Long.valueOf(0), database.getImageNo());
        database.setImageNo(5L);
        database.setSchoolName("Colégio Aurora");
        // A second instance reads 5, so the value lives in the table, not in the object.
        assertEquals(Long.valueOf(5), new DEDatabaseParents(RuntimeEnvironment.getApplication()).getImageNo());
        assertEquals("Colégio Aurora", database.getSchoolName());

        DEConfirmation confirmation = new DEConfirmation(RuntimeEnvironment.getApplication());
        Cursor rows = database.getConfirmation();
        // The table starts with three seeded rows; the cursor is closed before the next write.
        assertEquals(3, rows.getCount());
        rows.close();
        database.setConfirmation(confirmation);

        // One day is 86,400,000 ms; 400 days back is 34,560,000,000 ms, which fits only because
        // the literal is a long.
        DEDate tomorrow = new DEDate(System.currentTimeMillis() + 86400000L);
        DEDate lastYear = new DEDate(System.currentTimeMillis() - 400 * 86400000L);
        DECalendarEvents events = new DECalendarEvents();
        events.add(event(1, tomorrow, true));
        events.add(event(2, lastYear, true));
        database.setEvents(events);
        assertEquals(2, database.getEvents().get().size());
        // Both confirmations are new, yet only one event is unread: the one 400 days back is not
        // counted.
        assertEquals(Integer.valueOf(1), database.getEventsUnread());
        // The month and year query returns only tomorrow's event.
        assertEquals(1, database.getEvents(tomorrow.getMonthCalendar(), tomorrow.getYear()).get().size());
        assertEquals("Reunião 1", database.getEvent(1L).getName());

        DECalendarEvent read = database.getEvent(1L);
        read.getConfirmationList().get(0).setIsNew(false);
        // Clearing isNew and writing the event back brings the unread count to zero.
        database.doUpdateEvent(read);
        assertEquals(Integer.valueOf(0), database.getEventsUnread());

        try {
            // Inserting the same event ids again must throw, with a message that mentions the
            // database.
            database.setEvents(events);
            throw new AssertionError("a second insert of the same event must fail");
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("database"));
        }
        database.doResetEvents();
        assertEquals(0, database.getEvents().get().size());
    }
}
