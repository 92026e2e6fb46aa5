package com.zalrato.parents.models;

import com.zalrato.common.util.DEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * One week of the calendar list, from its first to its last date (both included). Events are
 * grouped by start date into DECalendarDay entries; only dates that hold events get a day.
 */
public class DECalendarWeek {

    private final DEDate fromDate;
    private final DEDate toDate;
    private final ArrayList<DECalendarDay> days = new ArrayList<>();

    public DECalendarWeek(DEDate fromDate, DEDate toDate) {
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    public DEDate getFromDate() {
        return fromDate;
    }

    public DEDate getToDate() {
        return toDate;
    }

    /**
     * Days in date order.
     */
    public ArrayList<DECalendarDay> getDays() {
        return days;
    }

    /**
     * Dates compare as their yyyyMMdd text.
     */
    public boolean contains(DEDate date) {
        String value = date.toString();
        return value.compareTo(fromDate.toString()) >= 0 && value.compareTo(toDate.toString()) <= 0;
    }

    /**
     * Adds the event to the day of its start date when that date is in this week, creating the day
     * in date order if needed. Returns whether the event was added.
     */
    public boolean checkAndAddEvent(DECalendarEvent2 event) {
        DEDate startDate = event.getStartDate();
        if (startDate == null || !contains(startDate)) return false;

        String value = startDate.toString();
        int position = 0;
        for (; position < days.size(); position++) {
            int compare = days.get(position).getDate().toString().compareTo(value);
            if (compare == 0) {
                days.get(position).addEvent(event);
                return true;
            }
            if (compare > 0) break;
        }
        DECalendarDay day = new DECalendarDay(new DEDate(value));
        day.addEvent(event);
        days.add(position, day);
        return true;
    }

    /**
     * True when the last day of a month falls in this week, i.e. the week ends on it or runs into
     * the next month.
     */
    public boolean isMonthEnd() {
        Calendar calendar = toDate.toCalendar();
        return fromDate.getMonth() != toDate.getMonth() || fromDate.getYear() != toDate.getYear()
                || toDate.getDay() == calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * The first day of the month that begins in this week or right after it, when the week holds a
     * month end; otherwise the first day of the week's month.
     */
    public DEDate getMonthSeparatorDate() {
        Calendar calendar = fromDate.toCalendar();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        if (isMonthEnd()) {
            calendar.add(Calendar.MONTH, 1);
        }
        return new DEDate(calendar);
    }

    /**
     * e.g. "2 - 8 mar" in one month, "23 fev - 1 mar" across two.
     */
    public String getFormatedText(Locale locale) {
        SimpleDateFormat dayFormat = new SimpleDateFormat("d", locale);
        SimpleDateFormat dayMonthFormat = new SimpleDateFormat("d MMM", locale);
        String from = (fromDate.getMonth() == toDate.getMonth() ? dayFormat : dayMonthFormat).format(fromDate.toCalendar().getTime());
        String to = dayMonthFormat.format(toDate.toCalendar().getTime());
        return (from + " - " + to).replace(".", "");
    }
}
