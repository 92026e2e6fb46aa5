/*
 * Holds one alarm for a student's activity, with its date, time and minute offset; load fills it
 * from JSON and save writes the same keys back, so saved output can be read again by load.
 */
package com.zalrato.parents.models;

import com.zalrato.common.util.DEDate;
import com.zalrato.common.util.DETime;

import org.json.JSONException;
import org.json.JSONObject;

public class DECalendarEventAlarm {

    private String activityName;
    private String studentName;
    private DEDate date;
    private DETime time;
    private int minutes;

    public String getActivityName() {
        return activityName;
    }

    public DEDate getDate() {
        return date;
    }

    public String getStudentName() {
        return studentName;
    }

    public DETime getTime() {
        return time;
    }

    /**
     * activityName, studentName, activityDate and activityTime are required; org.json throws
     * JSONException if one is missing.
     */
    public void load(JSONObject json) throws JSONException {
        activityName = json.getString("activityName");
        studentName = json.getString("studentName");
        date = new DEDate(json.getString("activityDate"));
        time = new DETime(json.getString("activityTime"));
        // A missing minutes key becomes 0.
        minutes = json.has("minutes") ? json.getInt("minutes") : 0;
    }

    public JSONObject save() throws Exception {
        JSONObject json = new JSONObject();
        json.put("activityName", activityName);
        json.put("studentName", studentName);
        json.put("activityDate", date.toString());
        json.put("activityTime", time.toString());
        json.put("minutes", minutes);
        return json;
    }

    public int getMinutes() {
        return minutes;
    }
}
