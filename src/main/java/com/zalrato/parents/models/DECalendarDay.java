package com.zalrato.parents.models;

import com.zalrato.common.util.DEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * One date of the calendar list with the events that start on it, in the order they were added.
 */
public class DECalendarDay {

    private final DEDate date;
    private final ArrayList<DECalendarEvent2> events = new ArrayList<>();

    public DECalendarDay(DEDate date) {
        this.date = date;
    }

    public void addEvent(DECalendarEvent2 event) {
        events.add(event);
    }

    public DEDate getDate() {
        return date;
    }

    public ArrayList<DECalendarEvent2> getEvents() {
        return events;
    }

    /**
     * e.g. "MAR".
     */
    public String getShortMonth(Locale locale) {
        return format("MMM", locale).replace(".", "").toUpperCase(locale);
    }

    /**
     * Day of the month without padding, e.g. "7".
     */
    public String getDayNum(Locale locale) {
        return format("d", locale);
    }

    /**
     * e.g. "SEG".
     */
    public String getShortDay(Locale locale) {
        return format("EEE", locale).replace(".", "").toUpperCase(locale);
    }

    private String format(String pattern, Locale locale) {
        return new SimpleDateFormat(pattern, locale).format(date.toCalendar().getTime());
    }
}
