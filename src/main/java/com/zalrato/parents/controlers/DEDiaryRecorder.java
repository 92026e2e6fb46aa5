/*
 * Saves changed activity statuses in one student's diary for one date. setParameters must run
 * before the request is built, since getInputServiceParameter reads the student id, date and list
 * it stores. Each changed activity is sent as an idActivity and statusValue pair in the data
 * array. On success, each of those activities has its changed flag cleared in the same list object
 * the caller passed in.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.util.DEDate;
import com.zalrato.parents.models.DEDiaryActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DEDiaryRecorder extends DEServiceCaller {
    private long idStudent;
    private DEDate date;
    private ArrayList<DEDiaryActivity> changedActivities;

    public DEDiaryRecorder(Activity activity) {
        super(activity, "responsible", "setStudentDiary");
        // Sets the inherited multipleThreadsEnabled flag, as the feed loader also does.
        multipleThreadsEnabled = true;
    }

    /**
     * Holds the caller's list itself, so the flags reset in onServiceFinished are visible to the
     * caller.
     */
    public void setParameters(long idStudent, DEDate date, ArrayList<DEDiaryActivity> changedActivities) {
        this.idStudent = idStudent;
        this.date = date;
        this.changedActivities = changedActivities;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject parameter = new JSONObject();
        // The register code comes straight from the user preferences for this activity rather than
        // from getRegisterCode.
        parameter.put("registerCode", DEUserPreferences.getRegisterCode(activity));
        parameter.put("date", date.toString());
        parameter.put("idStudent", idStudent);
        JSONArray jsonArray = new JSONArray();
        for (DEDiaryActivity a : changedActivities) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("idActivity", a.getIdActivity());
            jsonObject.put("statusValue", a.getStatusValue());
            jsonArray.put(jsonObject);
        }
        parameter.put("data", jsonArray);
        return parameter;
    }

    @Override
    public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject outputJSON) throws Exception {
        if (serviceResponse.isResponseOk()) {
            // Only the activities sent in this request are reset; after a failed call they stay
            // marked as changed.
            for (DEDiaryActivity a : changedActivities)
                a.setValueChanged(false);
        }
    }

}
