package com.zalrato.parents.models;

import com.zalrato.common.JSON.JSONSafe;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A student's diary for one date, as groups of activities. save() writes what load() reads, so
 * pending edits (isValueChanged) survive a saved instance state.
 */
public class DEDiary {
    private final ArrayList<DEDiaryGroup> diaryGroups = new ArrayList<>();

    /**
     * Replaces the groups. A missing "groups" array reads as empty.
     */
    public void load(JSONObject jsonObject) throws Exception {
        diaryGroups.clear();
        JSONArray groups = new JSONSafe(jsonObject).getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            DEDiaryGroup group = new DEDiaryGroup();
            group.load(groups.getJSONObject(i));
            diaryGroups.add(group);
        }
    }

    public JSONObject save() throws Exception {
        JSONArray groups = new JSONArray();
        for (DEDiaryGroup group : diaryGroups) {
            groups.put(group.save());
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("groups", groups);
        return jsonObject;
    }

    public ArrayList<DEDiaryGroup> getDiaryGroups() {
        return diaryGroups;
    }

    /**
     * True when any activity is filled in by the responsible, which makes the diary editable.
     */
    public boolean isFilledByResponsible() {
        for (DEDiaryGroup group : diaryGroups) {
            for (DEDiaryActivity activity : group.getActivityList()) {
                if (activity.isFilledByResponsible()) return true;
            }
        }
        return false;
    }

    /**
     * The activities edited since the last successful save, in group order.
     */
    public ArrayList<DEDiaryActivity> getChangedActivities() {
        ArrayList<DEDiaryActivity> changedActivities = new ArrayList<>();
        for (DEDiaryGroup group : diaryGroups) {
            for (DEDiaryActivity activity : group.getActivityList()) {
                if (activity.isValueChanged()) changedActivities.add(activity);
            }
        }
        return changedActivities;
    }
}
