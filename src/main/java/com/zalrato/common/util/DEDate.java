/*
 * Represents a calendar day as an eight-character yyyyMMdd string and converts it to and from
 * Calendar, DatePicker, epoch-millisecond and locale-formatted forms. Getters parse fixed
 * substrings of that string. Mutators turn it into a Calendar with toCalendar, adjust that
 * Calendar and write the result back through doFromCalendarToString. Months are exposed 0-based as
 * in Calendar, except by getMonthCalendar, and unparseable parts fall back to year 1900, month 0
 * and day 1.
 */
package com.zalrato.common.util;

import android.content.Context;
import android.widget.DatePicker;

import com.zalrato.common.bug.DEBug;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DEDate{

    // Date stored as yyyyMMdd
    String date = new String();

    public DEDate()
    {
        // Starts from today's date in the default time zone.
        date = this.doFromCalendarToString(Calendar.getInstance());
    }

    public DEDate(long curTime){

        // DateFormat.format accepts a Number as epoch milliseconds, so the boxed long is formatted
        // in the default time zone.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        date = dateFormat.format(curTime);

    }

    public DEDate(DatePicker datePicker) {
        Calendar calendar = Calendar.getInstance();
        // DatePicker months are 0-based like Calendar's, so they pass through unchanged; only the
        // year, month and day of the current instant are replaced.
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        date = this.doFromCalendarToString(calendar);
    }

    public DEDate(Calendar calendar) {
        date = this.doFromCalendarToString(calendar);
    }

    public DEDate(String date) {
        // An empty string keeps today's date from the no-argument constructor; any other string is
        // stored unchecked, and a null argument throws at isEmpty.
        this();
        if(!date.isEmpty()) {
            this.date = date;
        }
    }

    public static DEDate getFirstDay(Integer yearMonth, Integer year){
        Calendar calendar = Calendar.getInstance();
        // yearMonth is 1-based, hence the minus one; getFirstDay(3, 2024) yields 20240301.
        calendar.set(year, yearMonth - 1, 1);
        return new DEDate(calendar);
    }

    public static DEDate getLastDay(Integer yearMonth, Integer year){
        Calendar calendar = Calendar.getInstance();
        // Moving to day 1 before asking for the maximum keeps the current day from rolling into
        // the next month; getLastDay(2, 2024) finds 29 and gives 20240229.
        calendar.set(year, yearMonth - 1, 1);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return new DEDate(calendar);
    }


    public Calendar toCalendar() {
        return doFromStringToCalendar(date);
    }

    public String getTimestamp(DETime time) {
        // Joins the padded date, the time text and a zero seconds field: 5 March 2024 with DETime
        // "09:30" gives "2024-03-05 09:30:00".
        String curDay = String.format("%02d", getDay());
        String curMonth = String.format("%02d", getMonth() + 1);
        return String.format("%s-%s-%s %s:00",
                getYear(), curMonth, curDay, time.toString());
    }

    @Override
    public String toString() {
        // Rebuilt from the parsed fields rather than returning date, so a malformed stored string
        // prints as 19000101.
        String day = Integer.toString(getDay());
        if(day.length() == 1) day = "0" + day;

        String month = Integer.toString(getMonth() + 1);
        if(month.length() == 1) month = "0" + month;

        return Integer.toString(getYear()) + month + day;
    }

    public String toLongString() {
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        return dateFormat.format(this.toCalendar().getTime());
    }

    public String toDayMonth() {
        SimpleDateFormat sdf = new SimpleDateFormat("d 'de' MMMM", Locale.getDefault());
        return sdf.format(this.toCalendar().getTime());
    }

    public String getDateFormat() {
        return getDay() + "/" + (getMonth() + 1) + "/" + getYear();
    }

    public String getDateFormatShort() {
        // Two-digit day and month with the last two year digits, e.g. 05/03/24 for 20240305.
        return  String.format("%02d", getDay()) + "/" +
                String.format("%02d", getMonth() + 1) + "/" +
                getYearShort();
    }

    public String getDateFormatTiny() {
        return  String.format("%02d", getDay()) + "/" +
                String.format("%02d", getMonth() + 1);
    }

    public String getDateFormatLocale(Context context) {

        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        return dateFormat.format(this.toCalendar().getTime());
    }

    /**
     * Parses text in the device's date format; on ParseException the exception goes to DEBug and
     * the stored date stays unchanged.
     */
    public void setDateFormatLocale(Context context, String dateString) {
        try {
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
            Date date = dateFormat.parse(dateString);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            this.date = doFromCalendarToString(calendar);
        } catch (ParseException e) {
            new DEBug("DEDate", "setDateFormatLocale", e);
        }
    }

    private String doFromCalendarToString(Calendar calendar)
    {
        String value = "".concat(Integer.toString(calendar.get(Calendar.YEAR)));
        // Calendar months are 0-based, so one is added before zero-padding; 5 March 2024 becomes
        // "2024" + "03" + "05".
        value += (calendar.get(Calendar.MONTH) + 1) < 10 ? "0".concat(Integer.toString(calendar.get(Calendar.MONTH) + 1)) : Integer.toString(calendar.get(Calendar.MONTH) + 1);
        value += calendar.get(Calendar.DAY_OF_MONTH) < 10 ? "0".concat(Integer.toString(calendar.get(Calendar.DAY_OF_MONTH))) : Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
        return value;
    }

    private Calendar doFromStringToCalendar(String value) {
        // Only year, month and day are set, so the Calendar keeps the hour, minute and second of
        // the moment it was created.
        Calendar calendar = Calendar.getInstance();
        calendar.set(this.getYear(value), this.getMonth(value), this.getDay(value));
        return calendar;
    }

    public void doNextDay() {
        Calendar calendar = this.toCalendar();
        // Calendar.add carries across month and year ends: 20241231 becomes 20250101.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        this.date = this.doFromCalendarToString(calendar);
    }

    public void doPreviousDay() {
        Calendar calendar = this.toCalendar();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        this.date = this.doFromCalendarToString(calendar);
    }

    public int getYear() {
        return getYear(this.date);
    }

    public int getYearShort() {
        return getYearShort(this.date);
    }

    public int getMonth() {
        return getMonth(this.date);
    }

    public int getMonthCalendar() {
        return getMonthCalendar(this.date);
    }

    public int getDay() {
        return getDay(this.date);
    }

    public void setDay(int value) {
        Calendar calendar = this.toCalendar();
        // Calendar is lenient by default, so an out-of-range value rolls over: setDay(32) on
        // 20240115 gives 20240201.
        calendar.set(Calendar.DAY_OF_MONTH, value);
        this.date = this.doFromCalendarToString(calendar);
    }

    public void setMonth(int value) {
        Calendar calendar = this.toCalendar();
        calendar.set(Calendar.MONTH, value);
        this.date = this.doFromCalendarToString(calendar);
    }

    public void setYear(int value) {
        Calendar calendar = this.toCalendar();
        calendar.set(Calendar.YEAR, value);
        this.date = this.doFromCalendarToString(calendar);
    }

    public Boolean isAfter(DEDate date) {
        return this.toCalendar().after(date.toCalendar());
    }

    public Boolean isAfterOrEqual(DEDate date) {
        // Packs each date into year*10000 + month*100 + day; month and day stay under 100, so the
        // fields never overlap. 20240305 packs to 20240205 because the month is 0-based on both
        // sides.
        return getYear() * 10000 + getMonth() * 100 + getDay()
                >= date.getYear() * 10000 + date.getMonth() * 100 + date.getDay();
    }

    private int getYear(String date) {
        try {
            // Each parser reads a fixed slice of the yyyyMMdd text, and any exception, including
            // one from a too-short string, returns the fallback.
            return Integer.parseInt(date.substring(0, 4));
        } catch (Exception e) {
            return 1900;
        }
    }

    private int getYearShort(String date) {
        try {
            return Integer.parseInt(date.substring(2, 4));
        } catch (Exception e) {
            return 1900;
        }
    }

    private int getMonth(String date) {
        try {
            // Returns the month 0-based, as Calendar expects; getMonthCalendar returns the same
            // digits 1-based.
            return Integer.parseInt(date.substring(4, 6)) - 1;
        } catch (Exception e) {
            return 0;
        }
    }

    private int getMonthCalendar(String date) {
        try {
            return Integer.parseInt(date.substring(4, 6));
        } catch (Exception e) {
            return 0;
        }
    }

    private int getDay(String date) {
        try {
            return Integer.parseInt(date.substring(6, 8));
        } catch (Exception e) {
            return 1;
        }
    }
}
