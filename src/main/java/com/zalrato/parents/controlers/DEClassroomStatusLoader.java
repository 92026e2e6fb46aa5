/*
 * Asks the classroom service whether classroom integration is active for the current register
 * code, and keeps the answer in a boolean flag. The flag starts false and is rewritten on every
 * finished call. Callers should read isClassroomEnabled only after the call completes.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;

import org.json.JSONObject;

public class DEClassroomStatusLoader extends DEServiceCaller {
    boolean isClassroomEnabled = false;

    public DEClassroomStatusLoader(Activity activity) {
        super(activity, "classroomService", "getClassroomStatus");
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
        if (serviceResponse.isResponseOk() && outputJSON.has("data")) {
            JSONObject data = outputJSON.getJSONObject("data");
            // The flag is true only when the response is OK, carries a data object, and that
            // object holds isClassroomIntegrationActive set to true. A missing key or a failed
            // call gives false.
            isClassroomEnabled = data.has("isClassroomIntegrationActive") && data.getBoolean("isClassroomIntegrationActive");
        } else isClassroomEnabled = false;
    }

    public boolean isClassroomEnabled() {
        return isClassroomEnabled;
    }
}
