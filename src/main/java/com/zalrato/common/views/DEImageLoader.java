/*
 * Builds the parameter object for the image service call from a string map and leaves the
 * completion callback empty.
 */
package com.zalrato.common.views;

import android.app.Activity;

import com.zalrato.common.services.DEServiceCallerImageGet;
import com.zalrato.common.services.DEServiceResponse;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Fetches the image of a service call whose data object holds the given parameters.
 */
public class DEImageLoader extends DEServiceCallerImageGet {

    private final HashMap<String, String> params;

    public DEImageLoader(ServiceCallback callback, Activity activity, String serviceClassName,
                         String serviceMethodName, HashMap<String, String> params) {
        super(callback, activity, serviceClassName, serviceMethodName);
        this.params = params;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject data = new JSONObject();
        // A null map gives an empty data object rather than an error.
        if (params != null) {
            for (String key : params.keySet()) {
                // Every value is put as a string; HashMap order is not kept, which does not matter
                // inside a JSON object.
                data.put(key, params.get(key));
            }
        }
        JSONObject parameter = new JSONObject();
        // registerCode goes at the top level, beside data rather than inside it.
        parameter.put("registerCode", getRegisterCode());
        parameter.put("data", data);
        return parameter;
    }

    @Override
    public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject jsonResult) throws Exception {
    }
}
