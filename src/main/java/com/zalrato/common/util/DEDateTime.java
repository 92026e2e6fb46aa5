/*
 * Wraps a Calendar holding a date and time of day. It parses and prints the compact yyyyMMdd HH:mm
 * form and reports the zone offset, and its static helpers format the present moment.
 */
package com.zalrato.common.util;

import com.zalrato.common.bug.DEBug;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DEDateTime {

    private Calendar calendar;

    public DEDateTime() {
        this.calendar = Calendar.getInstance();
    }

    public DEDateTime(Calendar calendar) {
        // Keeps the caller's Calendar object, so later changes on either side are shared;
        // getCalendar likewise returns that same object.
        this.calendar = calendar;
    }

    public DEDateTime(String date) {
        // Accepts the same pattern getDEDateTime prints, e.g. "20240305 14:07"; unparseable text
        // falls back to the current time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm");
        try {
            Date dateTime = sdf.parse(date);
            this.calendar = Calendar.getInstance();
            this.calendar.setTime(dateTime);
        } catch (Exception e) {
            this.calendar = Calendar.getInstance();
        }

    }

    public Calendar getCalendar() {
        return this.calendar;
    }

    public String getDEDateTime() {
        String date = String.format("%04d", this.calendar.get(Calendar.YEAR)) + String.format("%02d", this.calendar.get(Calendar.MONTH) + 1);
        date += String.format("%02d", this.calendar.get(Calendar.DAY_OF_MONTH));
        date += " ";
        date += String.format("%02d", this.calendar.get(Calendar.HOUR_OF_DAY));
        date += ":";
        date += String.format("%02d", this.calendar.get(Calendar.MINUTE));
        return date;
    }

    public String getTimezone() {
        String result = "";

        try {
            // Zone offset plus daylight offset, in milliseconds.
            int offset = this.calendar.get(Calendar.ZONE_OFFSET) +
                         this.calendar.get(Calendar.DST_OFFSET);

            int zhour = (int)Math.floor(offset / (1000 * 60 * 60));
            int zminute = Math.abs((offset / 60000) % 60);

            String plus = "";

            if(zhour >= 0) plus = "+";

            // Negative hours need width 3 to fit the sign: an offset of -3.5 hours gives zhour -3
            // and zminute 30, printed as "-03:30".
            result += plus + String.format(zhour >= 0 ? "%02d" : "%03d", zhour);
            result += ":" + String.format("%02d", zminute);
        } catch (Exception e) { }

        return result;
    }

    public static String getCurrentTimeStamp() {
        // Stays null if formatting throws, whereas getCurrentTime returns an empty string and
        // reports the error through DEBug.
        String result = null;

        try {
            result = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String getCurrentTime() {
        String result = "";

        try {
            result = new SimpleDateFormat("HH:mm").format(new Date());
        } catch (Exception e) {
            DEBug bug = new DEBug("DEDateTime", "getCurrentTime", e);
            bug.doReportBug();
        }

        return result;
    }
}
