package com.zalrato.parents.models;

import com.zalrato.common.util.DEDate;

import java.util.ArrayList;

/**
 * Events of the month grid, looked up by start date.
 */
public class DECalendarEventList {

    private final ArrayList<DECalendarEvent2> events = new ArrayList<>();

    public void add(DECalendarEvent2 event) {
        events.add(event);
    }

    /**
     * Null when no event starts on the date. Dates compare as their yyyyMMdd text.
     */
    public ArrayList<DECalendarEvent2> getEventsOnDate(DEDate date) {
        ArrayList<DECalendarEvent2> eventsOnDate = new ArrayList<>();
        for (DECalendarEvent2 event : events) {
            if (event.getStartDate() != null && event.getStartDate().toString().equals(date.toString())) {
                eventsOnDate.add(event);
            }
        }
        return eventsOnDate.isEmpty() ? null : eventsOnDate;
    }
}
