/*
 * Reads the classroom summary frequency for the current register code from the classroom service
 * and keeps it in a field that getSummaryFrequency returns.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;

import org.json.JSONObject;

public class DEClassroomSummaryFrequencyLoader extends DEServiceCaller {
    /**
     * Defaults to 1. Callers get this value before the call finishes or when the response is not
     * OK, since only a successful response overwrites it.
     */
    private int summaryFrequency = 1;

    public DEClassroomSummaryFrequencyLoader(Activity activity) {
        super(activity, "classroomService", "getSummaryFrequency");
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject object = new JSONObject();
        object.put("registerCode", getRegisterCode());
        return object;
    }


    @Override
    protected String getServiceAddress() {
        return DEConnectionManager.getBaseGatewayAddress() + "services/classroom/classroomService.php";
    }

    @Override
    public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject outputJSON) throws Exception {
        if (serviceResponse.isResponseOk()) {
            // On success, data.summaryFrequency must be present as an int, and it replaces the
            // previous value.
            summaryFrequency = outputJSON.getJSONObject("data").getInt("summaryFrequency");
        }
    }

    public int getSummaryFrequency() {
        return summaryFrequency;
    }
}
