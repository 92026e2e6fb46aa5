/*
 * Calls "responsible/marketLoginSSO" with the register code and keeps the raw reply for the caller
 * to read through getJsonResult.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;

import org.json.JSONObject;

public class DEMarketSSO extends DEServiceCaller {

    /**
     * Null until onServiceFinished runs.
     */
    JSONObject jsonResult;

    public JSONObject getJsonResult() {
        return jsonResult;
    }

    public void setJsonResult(JSONObject jsonResult) {
        this.jsonResult = jsonResult;
    }

    public DEMarketSSO(ServiceCallback callback, Activity activity) {
        // Unlike most callers here, this passes a callback to the base constructor.
        super(callback, activity, "responsible", "marketLoginSSO");
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {

        JSONObject result = new JSONObject();

        result.put("registerCode", getRegisterCode());

        return result;
    }

    @Override
    public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject jsonResult) throws Exception {
        // The reply is kept without checking the response status, so it may be an error reply.
        this.setJsonResult(jsonResult);
    }

}
