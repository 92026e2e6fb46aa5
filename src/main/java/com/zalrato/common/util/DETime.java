/*
 * Keeps a time of day as HH:mm text. Getters read fixed positions of that text. Setters convert it
 * to a Calendar on today's date, change one field and format it back, so Calendar's lenient
 * rollover normalises the result. isValidTime checks a string independently of any instance.
 */
package com.zalrato.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DETime {

    private String time;

    public DETime() {
        this.time = defaultTime();
    }

    private String defaultTime() {
        try {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            return sdf.format(cal.getTime());
        } catch (Exception e) {
            return "00:00";
        }
    }

    public DETime(String time)
    {
        // Stored as given; the getters expect a two-digit hour at positions 0-1 and a two-digit
        // minute at 3-4.
        this.time = time;
    }

    public DETime(Calendar calendar)
    {
        this.time = doFromCalendarToString(calendar);
    }

    public Calendar toCalendar() {
        return doFromStringToCalendar();
    }

    @Override
    public String toString() {
        return this.time;
    }

    public String getStringFormat() {
        // Keeps the first five characters, dropping anything after HH:mm such as seconds; text
        // shorter than five characters throws.
        return this.time.substring(0, 5);
    }

    public String getStringFormatFull() {
        return this.time;
    }

    private String doFromCalendarToString(Calendar calendar) {

        String hour = Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));
        // Pads single digits, so 9:05 becomes "09:05".
        hour = hour.length() == 1 ? "0" + hour : hour;

        String minute = Integer.toString(calendar.get(Calendar.MINUTE));
        minute = minute.length() == 1 ? "0" + minute : minute;

        return hour  + ":" + minute;
    }

    private Calendar doFromStringToCalendar()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, this.getHour());
        calendar.set(Calendar.MINUTE, this.getMinute());
        return calendar;
    }

    public int getHour() {
        try {
            // An unparseable or too-short string reads as 0.
            return Integer.parseInt(this.time.substring(0,2));
        } catch (Exception e) {
            return 0;
        }
    }

    public int getMinute() {
        try {
            return Integer.parseInt(this.time.substring(3,5));
        } catch (Exception e) {
            return 0;
        }
    }

    public void setHour(int value) {
        Calendar calendar = this.doFromStringToCalendar();
        // Lenient Calendar carries overflow: setMinute(75) on "10:00" gives "11:15", and
        // setHour(25) gives hour "01" because only hour and minute are kept.
        calendar.set(Calendar.HOUR_OF_DAY, value);
        this.time = this.doFromCalendarToString(calendar);
    }

    public void setMinute(int value) {
        Calendar calendar = this.doFromStringToCalendar();
        calendar.set(Calendar.MINUTE, value);
        this.time = this.doFromCalendarToString(calendar);
    }

    @Override
    public boolean equals(Object object) {
        // Two times are equal only when their stored text matches exactly, so "9:05" and "09:05"
        // differ.
        return object instanceof DETime && object.toString().equals(this.toString());
    }

    public static boolean isValidTime(String time) {
        if (time == null)
            return false;

        // Accepts exactly one colon with integer parts in 0-23 and 0-59; unpadded parts such as
        // "9:5" also pass because only the numeric values are checked.
        String timeParts[] = time.split(":");

        if (timeParts.length != 2)
            return false;

        int hours;
        try {
            hours = Integer.parseInt(timeParts[0]);
        } catch (NumberFormatException e) {
            return false;
        }

        if (hours < 0 || hours > 23)
            return false;

        int minutes;
        try {
            minutes = Integer.parseInt(timeParts[1]);
        } catch (NumberFormatException e) {
            return false;
        }

        if (minutes < 0 || minutes > 59)
            return false;

        return true;
    }
}
