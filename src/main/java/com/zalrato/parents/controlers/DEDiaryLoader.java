/*
 * Fetches the responsible's students with their diary for one date through getStudentDiary. The
 * caller may set the date first; it is sent as its toString text. Afterwards getStudentList
 * returns the filled DEStudentList.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.util.DEDate;
import com.zalrato.parents.models.DEStudentList;

import org.json.JSONObject;

/**
 * Loads the students with their diary for one date.
 */
public class DEDiaryLoader extends DEServiceCaller {
    /**
     * Final, so every call fills the same object, and anyone holding the result of getStudentList
     * sees later loads.
     */
    private final DEStudentList studentList;
    private DEDate date;

    public DEDiaryLoader(Activity activity) {
        super(activity, "responsible", "getStudentDiary");
        this.studentList = new DEStudentList();
        this.date = new DEDate();
    }

    public void setDate(DEDate date) {
        this.date = date;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject parameters = new JSONObject();
        parameters.put("registerCode", getRegisterCode());
        parameters.put("date", date.toString());
        return parameters;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject data) throws Exception {
        // The response is stored before the check, so the list also carries a failed status. The
        // diary array is parsed only when the reply is ok.
        studentList.setServiceResponse(response);
        if (response.isResponseOk()) {
            studentList.loadDiary(data.getJSONArray("data"));
        }
    }

    public final DEStudentList getStudentList() {
        return this.studentList;
    }
}
