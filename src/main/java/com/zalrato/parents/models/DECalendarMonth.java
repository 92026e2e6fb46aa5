/*
 * Wraps a date as a month separator row for the calendar list, carrying a flag set by
 * DECalendarHolder.checkMonthHasNoData and mapping the month to a drawable resource.
 */
package com.zalrato.parents.models;

import com.zalrato.common.util.DEDate;
import com.zalrato.parents.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DECalendarMonth {
    DEDate date;
    private boolean hasNoDays;

    public DECalendarMonth(DEDate date) {
        this.date = date;
    }

    /**
     * Formats the date with the pattern yyyy in the given locale, so the result is the four-digit
     * year text.
     */
    public String getMonthName(Locale locale) {
        Calendar c = date.toCalendar();
        SimpleDateFormat sdd = new SimpleDateFormat("yyyy", locale);
        return sdd.format(c.getTime());
    }

    public int getMonthResourceId() {
        Calendar c = date.toCalendar();
        // Adds one to DEDate.getMonth() before the switch, so a value of 0 maps to 1 and
        // month_jan; anything outside 1..12 falls back to month_jan.
        int month = date.getMonth() + 1;
        switch (month){
            case 1: return R.drawable.month_jan;
            case 2: return R.drawable.month_feb;
            case 3: return R.drawable.month_mar;
            case 4: return R.drawable.month_april;
            case 5: return R.drawable.month_mai;
            case 6: return R.drawable.month_jun;
            case 7: return R.drawable.month_jul;
            case 8: return R.drawable.month_aug;
            case 9: return R.drawable.month_set;
            case 10: return R.drawable.month_out;
            case 11: return R.drawable.month_nov;
            case 12: return R.drawable.month_dec;
        }
        return R.drawable.month_jan;
    }

    public boolean hasNoDays() {
        return hasNoDays;
    }

    public void setHasNoDays(boolean hasNoDays) {
        this.hasNoDays = hasNoDays;
    }

    /**
     * Only the month numbers are compared, so the same month of different years also matches.
     */
    public boolean isMonthOfDate(DEDate d) {
        return this.date.getMonth() == d.getMonth();
    }

    public DEDate getDate() {
        return date;
    }
}
