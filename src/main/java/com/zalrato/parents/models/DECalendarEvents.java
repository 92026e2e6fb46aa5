package com.zalrato.parents.models;

import com.zalrato.common.util.DEDate;

import java.util.ArrayList;

/**
 * Events of the old calendar, as stored in the local database.
 */
public class DECalendarEvents {

    private final ArrayList<DECalendarEvent> events = new ArrayList<>();

    public void add(DECalendarEvent event) {
        events.add(event);
    }

    public ArrayList<DECalendarEvent> get() {
        return events;
    }

    /**
     * Null when no event is on the date. Dates compare as their yyyyMMdd text.
     */
    public ArrayList<DECalendarEvent> getEventsOnDate(DEDate date) {
        ArrayList<DECalendarEvent> eventsOnDate = new ArrayList<>();
        for (DECalendarEvent event : events) {
            if (event.getDate() != null && event.getDate().toString().equals(date.toString())) {
                eventsOnDate.add(event);
            }
        }
        return eventsOnDate.isEmpty() ? null : eventsOnDate;
    }
}
