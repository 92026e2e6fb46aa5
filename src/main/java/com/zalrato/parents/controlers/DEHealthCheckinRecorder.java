package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the day's health check-in: one entry per student with the date, whether any symptom was
 * reported and the names of the symptoms.
 */
public class DEHealthCheckinRecorder extends DEServiceCaller {

    private JSONArray checkins = new JSONArray();

    public DEHealthCheckinRecorder(Activity activity) {
        super(activity, "responsible", "setStudentHealthCheckin");
    }

    /**
     * Entries are {idStudent, date (yyyyMMdd), hasSymptoms, symptoms:[names]}.
     */
    public void setCheckins(JSONArray checkins) {
        this.checkins = checkins;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject parameter = new JSONObject();
        parameter.put("registerCode", getRegisterCode());
        parameter.put("data", checkins);
        return parameter;
    }

    @Override
    public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject outputJSON) throws Exception {
        //do nothing
    }
}
