/*
 * Fetches the latest published Android version of the checkpoint app from the settings service,
 * turns it into an integer code and reports that code to a registered listener. The version string
 * and its code are kept in static fields, so every instance and any other class see the last value
 * loaded. setVersionCodeListener must be called before a successful response arrives, because
 * onServiceFinished calls the listener directly on success.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;
import android.content.Context;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;

import org.json.JSONObject;

public class DECheckpointAppVersionLoader extends DEServiceCaller {
    /**
     * Static and shared across instances; it stays 0 until a successful response is parsed.
     */
    public static int checkpointAppVersionCode;
    public static String checkpointAppVersion;
    private VersionCodeListener listener;

    public interface VersionCodeListener {
        public void onVersionCodeLoaded(int latestVersionCode, Context context);
    }

    public DECheckpointAppVersionLoader(Activity activity) {
        super(activity, "settingsService", "getCheckpointAppVersion");
    }


    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        // The request is sent with the "public" register code in place of the user's own.
        setRegisterCode("public");
        JSONObject parameter = new JSONObject();
        parameter.put("platform", "android");
        // The flag is true when the app's package name contains "br.".
        boolean isSmartSchool = activity.getPackageName().contains("br.");
        parameter.put("isSmartSchoolApp", isSmartSchool);
        return parameter;
    }

    @Override
    protected String getServiceAddress() {
        return DEConnectionManager.getBaseGatewayAddress() + "services/settingsService.php";
    }

    @Override
    public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject outputJSON) throws Exception {
        if (serviceResponse.isResponseOk()) {
            JSONObject data = outputJSON.getJSONObject("data");
            checkpointAppVersion = data.getString("appVersion");
            // Dots are stripped and the remaining digits parsed, so "2.4.1" becomes 241.
            checkpointAppVersionCode = Integer.parseInt(checkpointAppVersion.replace(".", ""));
            listener.onVersionCodeLoaded(checkpointAppVersionCode, activity);
        }
    }

    public void setVersionCodeListener(VersionCodeListener listener) {
        this.listener = listener;
    }

    public int getCheckPointAppVersionCode() {
        return checkpointAppVersionCode;
    }

}
