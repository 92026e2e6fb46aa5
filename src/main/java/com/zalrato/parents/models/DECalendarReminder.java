/*
 * Models a calendar reminder as a lead time in minutes plus a server id, read from and written to
 * JSON under the keys idCalendarReminder and minutes. A fixed set of lead times is shared by three
 * lookups: getRemindersTextList builds display texts in one order, getMinutesByIndex turns a
 * position in that list back into minutes, and getMinuterTextId maps minutes to a string resource.
 * These three must keep the same order and values, or a picked index would save a different lead
 * time than the one shown.
 */
package com.zalrato.parents.models;

import android.content.Context;

import com.zalrato.parents.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class DECalendarReminder {

    /**
     * Lead times in minutes, built from 60 per hour and 1440 per day; e.g. 1 week is 7 × 1440 =
     * 10080 and 1 month is taken as 30 × 1440 = 43200.
     */
    public static final int MINUTES_15 = 15;
    public static final int MINUTES_30 = 30;
    public static final int MINUTES_1_HOUR = 60;
    public static final int MINUTES_2_HOUR = 120;
    public static final int MINUTES_4_HOUR = 240;
    public static final int MINUTES_8_HOUR = 480;
    public static final int MINUTES_1_DAY = 1440;
    public static final int MINUTES_1_WEEK = 10080;
    public static final int MINUTES_2_WEEK = 20160;
    public static final int MINUTES_3_WEEK = 30240;
    public static final int MINUTES_1_MONTH = 43200;


    private int idReminder;
    private int minutes;

    /**
     * Kept only in memory; load and save neither read nor write it.
     */
    private boolean isNew = false;

    public DECalendarReminder(int minutes) {
        this.minutes = minutes;
    }

    /**
     * Defaults to one hour, MINUTES_1_HOUR.
     */
    public DECalendarReminder() {
        this.minutes = MINUTES_1_HOUR;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    /**
     * Positions 0..10 in the returned list match the indexes accepted by getMinutesByIndex, so
     * index 6 shows the one-day text and maps back to 1440.
     */
    public static ArrayList<String> getRemindersTextList(Context context) {

        ArrayList<String> reminderTexts = new ArrayList<>();

        reminderTexts.add(context.getResources().getString(getMinuterTextId(MINUTES_15)));
        reminderTexts.add(context.getResources().getString(getMinuterTextId(MINUTES_30)));
        reminderTexts.add(context.getResources().getString(getMinuterTextId(MINUTES_1_HOUR)));
        reminderTexts.add(context.getResources().getString(getMinuterTextId(MINUTES_2_HOUR)));
        reminderTexts.add(context.getResources().getString(getMinuterTextId(MINUTES_4_HOUR)));
        reminderTexts.add(context.getResources().getString(getMinuterTextId(MINUTES_8_HOUR)));
        reminderTexts.add(context.getResources().getString(getMinuterTextId(MINUTES_1_DAY)));
        reminderTexts.add(context.getResources().getString(getMinuterTextId(MINUTES_1_WEEK)));
        reminderTexts.add(context.getResources().getString(getMinuterTextId(MINUTES_2_WEEK)));
        reminderTexts.add(context.getResources().getString(getMinuterTextId(MINUTES_3_WEEK)));
        reminderTexts.add(context.getResources().getString(getMinuterTextId(MINUTES_1_MONTH)));

        return reminderTexts;
    }


    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public int getMinutesTextId() {
        return getMinuterTextId(minutes);
    }

    /**
     * Any minutes value outside the constants, including the 0 that getMinutesByIndex returns for
     * a bad index, maps to reminder_any.
     */
    private static int getMinuterTextId(int minutes) {
        switch (minutes) {
            case MINUTES_15:
                return R.string.reminder_15_minutes;
            case MINUTES_30:
                return R.string.reminder_30_minutes;
            case MINUTES_1_HOUR:
                return R.string.reminder_1_hour;
            case MINUTES_2_HOUR:
                return R.string.reminder_2_hour;
            case MINUTES_4_HOUR:
                return R.string.reminder_4_hour;
            case MINUTES_8_HOUR:
                return R.string.reminder_8_hour;
            case MINUTES_1_DAY:
                return R.string.reminder_1_day;
            case MINUTES_1_WEEK:
                return R.string.reminder_1_week;
            case MINUTES_2_WEEK:
                return R.string.reminder_2_week;
            case MINUTES_3_WEEK:
                return R.string.reminder_3_week;
            case MINUTES_1_MONTH:
                return R.string.reminder_1_month;
            default:
                return R.string.reminder_any;
        }
    }

    /**
     * JSONObject.getInt throws when a key is missing or not numeric, so both keys are required;
     * idReminder otherwise stays 0 from construction.
     */
    public void load(JSONObject jsonObject) throws Exception {
        idReminder = jsonObject.getInt("idCalendarReminder");
        minutes = jsonObject.getInt("minutes");
    }

    public void save(JSONObject jsonObject) throws Exception {
        jsonObject.put("idCalendarReminder", idReminder);
        jsonObject.put("minutes", minutes);
    }

    /**
     * Out-of-range indexes, negative or above 10, return 0 instead of throwing.
     */
    public static int getMinutesByIndex(int index) {
        switch (index) {
            case 0:
                return MINUTES_15;
            case 1:
                return MINUTES_30;
            case 2:
                return MINUTES_1_HOUR;
            case 3:
                return MINUTES_2_HOUR;
            case 4:
                return MINUTES_4_HOUR;
            case 5:
                return MINUTES_8_HOUR;
            case 6:
                return MINUTES_1_DAY;
            case 7:
                return MINUTES_1_WEEK;
            case 8:
                return MINUTES_2_WEEK;
            case 9:
                return MINUTES_3_WEEK;
            case 10:
                return MINUTES_1_MONTH;
            default:
                return 0;
        }
    }
}
