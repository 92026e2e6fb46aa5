/*
 * Builds one diary group from JSON and writes it back in the same shape. load reads the name and
 * creates a DEDiaryActivity for each entry of "activities". save puts the name and each activity's
 * own save output into a new array, in list order.
 */
package com.zalrato.parents.models;

import com.zalrato.common.JSON.JSONSafe;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A named group of diary activities (e.g. meals, sleep).
 */
public class DEDiaryGroup {
    private String name = "";
    private final ArrayList<DEDiaryActivity> activityList = new ArrayList<>();

    /**
     * Replaces the activities. A missing "activities" array reads as empty.
     */
    void load(JSONObject jsonObject) throws Exception {
        JSONSafe jsonSafe = new JSONSafe(jsonObject);
        name = jsonSafe.getString("name");
        // Cleared first, so calling load twice keeps only the second JSON's activities and does
        // not append to the first.
        activityList.clear();
        JSONArray activities = jsonSafe.getJSONArray("activities");
        for (int i = 0; i < activities.length(); i++) {
            DEDiaryActivity activity = new DEDiaryActivity();
            // getJSONObject throws when an entry is not an object, which stops load with the list
            // only partly filled.
            activity.load(activities.getJSONObject(i));
            activityList.add(activity);
        }
    }

    /**
     * Keys and order match load, so DEDiary can save a group and load it back unchanged.
     */
    JSONObject save() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", name);
        JSONArray activities = new JSONArray();
        for (DEDiaryActivity activity : activityList) {
            activities.put(activity.save());
        }
        jsonObject.put("activities", activities);
        return jsonObject;
    }

    public String getName() {
        return name;
    }

    public ArrayList<DEDiaryActivity> getActivityList() {
        return activityList;
    }
}
