/*
 * Stores a new classroom summary frequency for the current register code through the classroom
 * service. The value is fixed at construction and sent as summaryFrequency next to the register
 * code, and nothing is read back from the response.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;

import org.json.JSONObject;

public class DEClassroomSummaryFrequencyRecorder extends DEServiceCaller {
    private int summaryFrequency;

    /**
     * The frequency is captured here and sent unchanged when the request is built; there is no
     * setter, so a different value needs a new instance.
     */
    public DEClassroomSummaryFrequencyRecorder(Activity activity, int summaryFrequency) {
        super(activity, "classroomService", "setSummaryFrequency");
        this.summaryFrequency = summaryFrequency;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject object = new JSONObject();
        object.put("registerCode", getRegisterCode());
        object.put("summaryFrequency", summaryFrequency);
        return object;
    }


    @Override
    protected String getServiceAddress() {
        return DEConnectionManager.getBaseGatewayAddress() + "services/classroom/classroomService.php";
    }

    @Override
    public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject outputJSON) throws Exception {
        if (serviceResponse.isResponseOk()) {
        }
    }
}
